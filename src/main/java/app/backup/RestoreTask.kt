/*
 * Downloads a chosen backup from Drive into the cache while hashing it, checks the MD5 against
 * Drive's checksum, then deletes the existing messages and replays the JSON through
 * BackupHelper.readMessage. Progress, completion and errors are posted to the handler as
 * runnables. The checksum check comes before any delete, so a failed download leaves the existing
 * messages in place. SendTask passes one payload to ChatActivity.sendData with the subscription's
 * id.
 */
package app.backup

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import android.provider.Telephony
import android.telephony.SubscriptionInfo
import android.util.JsonReader
import app.runner.DispatchRunnable
import app.tasks.TaskRunnable
import app.wifidirect.ActionRunnable
import app.notify.MessageHelper
import com.google.api.services.drive.Drive
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.Provider
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

class RestoreTask(
	private val drive: Drive,
	private val backupFile: com.google.api.services.drive.model.File,
	private val listener: BackupProgressCallback,
	private val handler: Handler,
	private val helper: BackupHelper
) : Function0<Boolean?> {
	/**
	 * Returns the result of posting the completion or error runnable. The downloaded file is
	 * deleted and the wake lock released in the finally block.
	 */
	override fun invoke(): Boolean? {
		val context = helper.context;
		val downloadFile = File(context.cacheDir, "smsrestore.json");
		val wl = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sms:backup");
		wl.acquire();
		try {
			FileOutputStream(downloadFile).use {
				val outputStream = it;
				val request = drive.files().get(backupFile.id);
				val md5 = request.executeMediaAsInputStream().use { 
					val inputStream = it;
					val digest = MessageDigest.getInstance("MD5");
					val buffer = ByteArray(8 * 1024);
					var totalRead = Ref.IntRef();
					var bytesRead: Int;
					while (inputStream.read(buffer).also{ bytesRead = it; } > 0) {
						outputStream.write(buffer, 0, bytesRead);
						digest.update(buffer, 0, bytesRead);
						totalRead.element += bytesRead;
						handler.post(ActionRunnable(listener, 2, totalRead, backupFile));
					}

					// BigInteger drops leading zeros, so a digest whose first byte is 0x0a yields
					// 31 hex digits. The format call pads them to 32, and the spaces become '0'.
					String.format("%32s", BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
				}
				outputStream.close();
				if (backupFile.md5Checksum != md5)
					throw Exception("Failed to download backup file (checksum invalid)");
				listener(25, null);
				// Clears the provider's messages, then the system SMS store for type 0 and the MMS
				// store for type 1. Type 3 has no system-store delete here.
				context.contentResolver.delete(Provider.MESSAGES_URI, null, null);
				for (i in helper.transportTypes) {
					when (i) {
						0 -> {
							context.contentResolver.delete(Telephony.Sms.CONTENT_URI, null, null);
						}
						1 -> {
							context.contentResolver.delete(Telephony.Mms.CONTENT_URI, null, null);
						}
					}
				}
				JsonReader(FileReader(downloadFile)).use {
					val reader = it;
					reader.beginObject();
					val f3 = Ref.IntRef();
					val f2 = Ref.IntRef();
					val loc1 = LinkedHashMap<String, Long>();
					while (reader.hasNext()) {
						val loc3 = reader.nextName();
						// Applies the same weights as backup, so the total matches the sum of the
						// per-message steps below. The digits after "count" select the weight.
						if (loc3.startsWith("count")) {
							f3.element += reader.nextInt() * when (loc3.substring(5).toInt()) {
								1 -> 20
								3 -> 2
								else -> 1
							}
							continue;
						}
						// Keys that are not numeric are skipped whole.
						val type = loc3.toIntOrNull();
						if (type == null) {
							reader.skipValue();
							continue;
						}
						reader.beginArray();
						while (reader.hasNext()) {
							reader.beginObject();
							helper.readMessage(reader, loc1);
							reader.endObject();
							f2.element += when (type) {
								1 -> 20
								3 -> 2
								else -> 1
							}
							handler.post(ActionRunnable(listener, 3, f2, f3));
						}
						reader.endArray();
					}
					reader.endObject();
				}
				context.contentResolver.delete(Uri.parse("content://sms/conversations/-1"), null, null);
				// Observers of the provider and of its unread URI are notified only after every
				// message has been inserted.
				context.contentResolver.notifyChange(Provider.NOTIFY_URI, null);
				context.contentResolver.notifyChange(MessageHelper.getUnreadUri(Provider.NOTIFY_URI), null);
				return handler.post(TaskRunnable(listener, 7));
			}
		}
		catch (e: Exception) {
			AppUtils.logException("BackupHelper.restore", e);
			return handler.post(DispatchRunnable(7, listener, e));
		}
		finally {
			if (downloadFile.exists()) {
				downloadFile.delete();
			}
			wl.release();
		}
	}
}

class SendTask(
	private val activity: ChatActivity,
	private val address: String,
	private val mimeType: String,
	private val data: ByteArray,
	private val subscription: SubscriptionInfo
) : Function0<Unit> {
	override fun invoke() {
		activity.sendData(subscription.subscriptionId, address, data, mimeType);
	}
}
