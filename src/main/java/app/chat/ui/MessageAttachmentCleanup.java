/*
 * BinaryCallback that ignores its first argument and acts only when the second, a Uri, is
 * non-null. It then removes the task's message from the Telegram chat if the message carries a
 * system id, and schedules deletion of the local message that the uri identifies in the secret
 * chat store. It returns UnitValue.INSTANCE in every case.
 */
package app.chat.ui;

import android.content.ContentUris;
import android.net.Uri;

import app.callback.BinaryCallback;
import app.db.message.Message2;
import app.misc.UnitValue;
import app.telegram.TelegramManager;

import com.soltetix.messenger.AppUtils;

import org.drinkless.tdlib.TdApi;

public final class MessageAttachmentCleanup implements BinaryCallback {
    public final long chatId;
    public final TelegramManager client;
    public final SmsSendTask holder;

    public MessageAttachmentCleanup(SmsSendTask task, TelegramManager telegramClientWrapper, long chatId) {
        this.holder = task;
        this.client = telegramClientWrapper;
        this.chatId = chatId;
    }

    @Override // app.callback.BinaryCallback
    public final Object invoke(Object obj, Object obj2) {
        Uri uri = (Uri) obj2;
        if (uri != null) {
            SmsSendTask task = this.holder;
            Message2 message2 = task.message;
            long systemId = message2.getSystemId();
            // A zero system id sends no DeleteMessages request; only the local deletion below is
            // scheduled.
            if (systemId != 0) {
                // The true argument asks TDLib to revoke the message for all chat members, and no
                // result handler is attached.
                this.client.send(new TdApi.DeleteMessages(this.chatId, new long[]{systemId}, true), null);
            }
            // ContentUris.parseId reads the uri's last path segment as a number, so a uri ending
            // in /42 schedules deletion of id 42 in the message's thread.
            AppUtils.getApp(task.context).getSecretChat().scheduleMessageDelete(message2.getThreadId(), ContentUris.parseId(uri));
        }
        return UnitValue.INSTANCE;
    }
}
