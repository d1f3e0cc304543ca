/*
 * Writes the app's message store to a JSON file in the cache directory, uploads it to the Drive
 * app-data folder, and turns one saved message object back into provider rows. The constructor
 * builds a Drive client only when the last signed-in account has granted the app-data scope;
 * otherwise drive stays null and backup returns an error at once. backup writes weighted
 * per-transport counts first, then one array per transport through writeTransport, whose
 * ProgressStep callback reports 0..75 while the upload listener covers 75..100. readMessage
 * reverses one object written by writeTransport and is driven by RestoreTask, which keeps one
 * address-to-thread cache across all its calls.
 */
package app.backup

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.PowerManager
import android.provider.Telephony
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import app.db.message.Message2
import app.db.message.MessageMedia
import app.notify.MessageHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.db.Provider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

class BackupHelper(context: Context) {
	val context: Context;
	val drive: Drive?;
	// Transport types that are backed up and restored
	val transportTypes: List<Int> = listOf(0, 1, 3);
	var account: GoogleSignInAccount?;
	
	init {
		this.context = context.applicationContext;
		this.account = GoogleSignIn.getLastSignedInAccount(this.context);
		// An account that lacks the app-data scope counts as signed out, so drive ends up null.
		if (this.account != null && !this.account!!.grantedScopes.contains(Scope("https://www.googleapis.com/auth/drive.appdata")))
			this.account = null;
		if (this.account != null) {
			val loc1 = GoogleAccountCredential.usingOAuth2(this.context, listOf("https://www.googleapis.com/auth/drive.appdata"));
			loc1.selectedAccount = account!!.account;
			// The preference "driveRootUrl" can point the client at another root URL; when it is
			// absent the library default is used.
			drive = Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), loc1).setApplicationName("rocketCalculatorPlus").setRootUrl(AppUtils.getApp(this.context).prefs.prefs.getString("driveRootUrl", null) ?: Drive.DEFAULT_ROOT_URL).build();
		}
		else {
			drive = null;
		}
	}

	/**
	 * Returns null on success or the caught exception on failure, and never throws for I/O or
	 * Drive errors. The listener receives Int percentages. The wake lock is released in the
	 * finally block on both paths.
	 */
	fun backup(listener: (Any?) -> Unit): Exception? {
		val safeDrive = drive ?: return Exception("Not logged in");
		val wl = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sms:backup");
		wl.acquire();
		return try {
			val backupFile = File(context.cacheDir, "smsbackup.json");
			try {
				FileOutputStream(backupFile).use {
					val outStream = it;
					val writer = JsonWriter(OutputStreamWriter(outStream, "utf-8"));
					writer.beginObject();
					// Holds the total weight. For example, 10 messages of type 0, 2 of type 1 and
					// 5 of type 3 give 10 + 40 + 10 = 60, and ProgressStep adds the same weights,
					// so the last message reports 75.
					val loc1 = Ref.IntRef();
					AppUtils.logDebug("BackupHelper.backup", "Counting messages to backup");
					for (i in transportTypes) {
						val count = countMessages(i);
						loc1.element += count * when (i) {
							1 -> 20
							3 -> 2
							else -> 1
						}
						// Counts come before the message arrays so that a restore can know the
						// total weight before it reads any message.
						writer.name("count$i").value(count);
					}
					val loc2 = Ref.IntRef();
					for (i in transportTypes) {
						AppUtils.logDebug("BackupHelper.backup", "Backing up $i");
						writeTransport(writer, i, ProgressStep(loc1, loc2, listener, i));
					}
					// Reports 75 even when there were no messages, because ProgressStep is then
					// never invoked.
					listener(75);
					writer.endObject();
					writer.flush();
				}
				AppUtils.logDebug("BackupHelper.backup", "Uploading backup to Drive");
				val driveFileRef = com.google.api.services.drive.model.File().setParents(listOf("appDataFolder")).setMimeType("application/json").setName("smsbackup.json").setAppProperties(mapOf(Pair("dateTime", App.timestampFormat.format(Date()))));
				val res = safeDrive.files().create(driveFileRef, FileContent("application/json", backupFile));
				res.mediaHttpUploader.setProgressListener(UploadListener(listener));
				res.execute();
				backupFile.delete();
				listener(100);
				AppUtils.logDebug("BackupHelper.backup", "Backup complete");
				null
			} catch (e1: Exception) {
				AppUtils.logException("BackupHelper.backup", e1);
				e1;
			}
		} finally {
			wl.release();
		}
	}
	
	@Throws(IOException::class)
	fun countMessages(transportType: Int): Int {
		// Counts rows with a COUNT projection. A null cursor or an empty result gives 0.
		context.contentResolver.query(Provider.MESSAGES_URI, arrayOf("COUNT(*) AS _count"), "transport_type=" + transportType, null, null)?.use {
			if (it.moveToNext()) return it.getInt(0);
		}
		return 0;
	}

	@Throws(IOException::class)
	fun writeTransport(writer: JsonWriter, transportType: Int, callback: ProgressStep) {
		// These columns are left out of the export. On restore, thread_id is worked out again by
		// readMessage from the address.
		val excludeCols = listOf("_id", "system_id", "thread_id", "creator", "sub_id");
		var count = 0;
		writer.name(transportType.toString()).beginArray();
		context.contentResolver.query(Provider.MESSAGES_URI, null, "transport_type=" + transportType, null, null)?.use {
			while (it.moveToNext()) {
				writer.beginObject();
				for (i in 0 until it.columnCount) {
					if (!excludeCols.contains(it.getColumnName(i)))
						// Every column is written as a string, and NULL values come out as JSON
						// null. readMessage reads them back the same way.
						writer.name(it.getColumnName(i)).value(it.getString(i));
				}
				val message = Message2(it)
				// Media is attached for type 1 always, and for type 3 only when a MIME type is
				// set. Each part is stored as its MIME type plus Base64 data without line wraps.
				if (transportType == 1 || (transportType == 3 && message.mimeType != null)) {
					message.loadParts(context, false);
					writer.name("media").beginArray();
					message.parts?.let { loc4 ->
						for (part in loc4) {
							writer.beginObject().name("mime").value(part.mimeType).name("data").value(Base64.encodeToString(part.data, Base64.NO_WRAP)).endObject();
						}
					}
					writer.endArray();
				}
				writer.endObject();
				count++;
				callback.invoke();
			}
		}
		writer.endArray();
		AppUtils.logDebug("BackupHelper.backupType", "Exported " + count + " messages for transport " + transportType);
	}

	@Throws(IOException::class)
	fun readMessage(reader: JsonReader, ckMap: LinkedHashMap<String, Long>) {
		val values = ContentValues();
		val parts = ArrayList<MessageMedia>();
		while (reader.hasNext()) {
			val name = reader.nextName();
			if (name == "media") {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					var partMime: String? = null;
					var partData: ByteArray? = null;
					while (reader.hasNext()) {
						val partName = reader.nextName();
						if (partName == "mime") {
							partMime = reader.nextString();
						}
						else if (partName == "data") {
							partData = Base64.decode(reader.nextString(), Base64.DEFAULT);
						}
					}
					partMime?.let { mime ->
						partData?.let { data ->
							parts.add(MessageMedia(mime, data, Uri.EMPTY));
						}
					}
					reader.endObject();
				}
				reader.endArray();
			}
			else {
				// JSON nulls are kept as null values, and every other scalar is read as a string.
				values.put(name, if (reader.peek() == JsonToken.NULL) { reader.nextNull(); null } else reader.nextString());
			}
		}
		val type = values.getAsInteger("transport_type");
		// A record without transport_type is skipped and nothing is inserted.
		if (type == null) return;
		val ck = values.getAsString("address");
		// ckMap caches a thread id per address. Type 3 and null addresses skip the lookup. If the
		// lookup returns no cursor or no row, the whole message is dropped.
		if (ck != null && type != 3 && !ckMap.containsKey(ck)) {
			val threadCursor = context.contentResolver.query(Uri.withAppendedPath(Provider.ADDRESS_THREAD_URI, ck), null, null, null, null) ?: return;
			threadCursor.use {
				if (it.moveToNext()) {
					ckMap[ck] = it.getLong(0);
				}
				else {
					return;
				}
			}
		}
		// The value is null when the address is null, and also for a type 3 address that was never
		// cached by an earlier lookup.
		values.put("thread_id", ck?.let { ckMap[it] });
		val msgId = context.contentResolver.insert(Uri.withAppendedPath(Provider.MESSAGES_URI, "restore"), values);
		if (msgId == null) {
			AppUtils.logDebug("BackupHelper.restoreMessage", "Failed to save in provider");
			return;
		}
		// The inserted row is read back to get the system id and message id that the media rows
		// need.
		context.contentResolver.query(msgId, null, null, null, null)?.use {
			if (!it.moveToNext()) return;
			val m = Message2(it);
			if (parts.isNotEmpty()) {
				// For type 1, one address row is inserted, then one part row per media item, and
				// the bytes are streamed into each new part URI.
				if (type == 1) {
					val mmsAddressValues = ContentValues();
					mmsAddressValues.put(Telephony.CanonicalAddressesColumns.ADDRESS, m.address);
					mmsAddressValues.put("charset", "106");
					mmsAddressValues.put("type", if (m.messageType == Telephony.Sms.MESSAGE_TYPE_INBOX) 0x89 else 0x97);
					context.contentResolver.insert(Uri.parse("content://mms/" + m.systemId + "/addr"), mmsAddressValues);
					parts.forEach { part ->
						val partValues = ContentValues();
						partValues.put(Telephony.Mms.Part.MSG_ID, m.systemId);
						partValues.put("ct", part.mimeType);
						partValues.put("cid", "<" + System.currentTimeMillis() + ">");
						val newPartUri = context.contentResolver.insert(Uri.parse("content://mms/" + m.systemId + "/part"), partValues);
						if (newPartUri != null) {
							context.contentResolver.openOutputStream(newPartUri)?.use {
								it.write(part.data);
							};
						}
					}
				}
				else if (type == 3) {
					// For type 3, only the first part is written, to a file in filesDir named from
					// the message id.
					File(context.filesDir, MessageHelper.getMmsFileName(m.messageId)).writeBytes(parts.first().data);
				}
			}
		}
	}
}
