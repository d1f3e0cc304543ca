/*
 * Unlike TDLib's Client, this one has no static execute and no send overload that takes its own
 * exception handler. update() is package-private and is how LocalServer queues updates from other
 * sessions onto this client's thread. defaultExceptionHandler hears only of exceptions thrown by
 * result handlers.
 */
package org.drinkless.tdlib;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for TDLib's Client (TDLib is not served; no native library is loaded). Like TDLib it
 * answers each request and sends updates on its own thread, and keeps the login in the database
 * directory given by SetTdlibParameters (file "session"). The requests are answered by the local
 * server replacement, LocalServer: login by phone, code and registration, private chats, text,
 * media and contact messages, history, downloads, read receipts, typing and presence.
 */
public final class Client {
    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private enum Auth { PARAMETERS, PHONE, CODE, REGISTRATION, READY }

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TDLib thread");
        t.setDaemon(true);
        return t;
    });
    private final ResultHandler updateHandler;
    private final ExceptionHandler updateExceptionHandler, defaultExceptionHandler;
    private final Set<Long> knownChats = new HashSet<>();
    private Auth auth = Auth.PARAMETERS;
    private LocalServer server;
    private File databaseDirectory, filesDirectory;
    private String phone;
    private long userId;
    private long pendingId = 1L << 40;
    private boolean chatsLoaded, started;

    private Client(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        this.updateHandler = updateHandler;
        this.updateExceptionHandler = updateExceptionHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        return new Client(updateHandler, updateExceptionHandler, defaultExceptionHandler);
    }

    public void send(TdApi.Function<?> query, ResultHandler resultHandler) {
        synchronized (this) {
            // Like TDLib, the client starts with its first request: only then does the first
            // authorization state go out (so it can't reach the handler before create() returns).
            if (!started) {
                started = true;
                update(new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateWaitTdlibParameters()));
            }
        }
        thread.execute(() -> {
            TdApi.Object result;
            try {
                result = handle(query);
            } catch (IOException e) {
                result = new TdApi.Error(400, e.toString());
            }
            deliver(resultHandler, defaultExceptionHandler, result);
        });
    }

    void update(TdApi.Object update) {
        thread.execute(() -> deliver(updateHandler, updateExceptionHandler, update));
    }

    private static void deliver(ResultHandler handler, ExceptionHandler exceptionHandler, TdApi.Object object) {
        if (handler == null) return;
        try {
            handler.onResult(object);
        } catch (Throwable e) {
            if (exceptionHandler != null) exceptionHandler.onException(e);
        }
    }

    private void setAuth(Auth next, TdApi.AuthorizationState state) {
        auth = next;
        update(new TdApi.UpdateAuthorizationState(state));
    }

    private void ready(LocalServer.Account account) throws IOException {
        userId = account.id;
        Files.write(new File(databaseDirectory, "session").toPath(), Long.toString(userId).getBytes(StandardCharsets.UTF_8));
        server.connect(userId, this);
        update(new TdApi.UpdateOption("my_id", new TdApi.OptionValueInteger(userId)));
        update(new TdApi.UpdateUser(server.user(userId)));
        setAuth(Auth.READY, new TdApi.AuthorizationStateReady());
    }

    private static TdApi.Error error(int code, String message) {
        return new TdApi.Error(code, message);
    }

    private TdApi.Object handle(TdApi.Function<?> query) throws IOException {
        if (query instanceof TdApi.SetLogVerbosityLevel) return new TdApi.Ok();
        // Unlike TDLib, close sends no closing or closed authorization state, and it leaves auth
        // at READY with the thread running, so requests sent afterwards are still answered.
        if (query instanceof TdApi.Close) {
            // Like TDLib's close: the session leaves the server, so no more updates reach it.
            if (server != null) server.disconnect(userId, this);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.SetTdlibParameters) {
            TdApi.SetTdlibParameters p = (TdApi.SetTdlibParameters) query;
            if (auth != Auth.PARAMETERS) return error(400, "Unexpected setTdlibParameters");
            if (p.apiId <= 0 || p.apiHash == null || p.apiHash.isEmpty()) return error(400, "API_ID_INVALID");
            databaseDirectory = new File(p.databaseDirectory).getAbsoluteFile();
            filesDirectory = new File(p.filesDirectory == null || p.filesDirectory.isEmpty() ? databaseDirectory : new File(p.filesDirectory), "files");
            databaseDirectory.mkdirs();
            filesDirectory.mkdirs();
            String dir = System.getProperty("tdlib.server.dir");
            server = LocalServer.at(dir != null ? new File(dir) : new File(databaseDirectory.getParentFile(), "tdlib-server"));
            File session = new File(databaseDirectory, "session");
            LocalServer.Account account = session.exists()
                ? server.account(Long.parseLong(new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8).trim())) : null;
            if (account != null) {
                ready(account);
            } else {
                setAuth(Auth.PHONE, new TdApi.AuthorizationStateWaitPhoneNumber());
            }
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.SetAuthenticationPhoneNumber) {
            if (auth != Auth.PHONE && auth != Auth.CODE) return error(400, "Call to setAuthenticationPhoneNumber unexpected");
            String number = ((TdApi.SetAuthenticationPhoneNumber) query).phoneNumber;
            if (number == null || !number.matches("\\+?[0-9]{7,15}")) return error(400, "PHONE_NUMBER_INVALID");
            phone = number.replace("+", "");
            server.sendCode(phone);
            setAuth(Auth.CODE, new TdApi.AuthorizationStateWaitCode(
                new TdApi.AuthenticationCodeInfo("+" + phone, new TdApi.AuthenticationCodeTypeSms(5))));
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.CheckAuthenticationCode) {
            if (auth != Auth.CODE) return error(400, "Call to checkAuthenticationCode unexpected");
            if (!server.checkCode(phone, ((TdApi.CheckAuthenticationCode) query).code)) return error(400, "PHONE_CODE_INVALID");
            LocalServer.Account account = server.findByPhone(phone);
            if (account != null) {
                ready(account);
            } else {
                setAuth(Auth.REGISTRATION, new TdApi.AuthorizationStateWaitRegistration(new TdApi.TermsOfService(new TdApi.FormattedText(
                    "This account, its chats and files are kept by the local server replacement on this machine.",
                    new TdApi.TextEntity[0]))));
            }
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.RegisterUser) {
            TdApi.RegisterUser r = (TdApi.RegisterUser) query;
            if (auth != Auth.REGISTRATION) return error(400, "Call to registerUser unexpected");
            if (r.firstName == null || r.firstName.trim().isEmpty()) return error(400, "FIRSTNAME_INVALID");
            ready(server.register(phone, r.firstName.trim(), r.lastName == null ? "" : r.lastName.trim()));
            return new TdApi.Ok();
        }
        if (auth != Auth.READY) return error(401, "Unauthorized");
        server.touch(userId);

        if (query instanceof TdApi.SetOption) {
            TdApi.SetOption o = (TdApi.SetOption) query;
            if (o.name.equals("online") && o.value instanceof TdApi.OptionValueBoolean) {
                server.setOnline(userId, ((TdApi.OptionValueBoolean) o.value).value);
            }
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.LoadChats) {
            // This server keeps no archive; like TDLib, 404 means that every chat of the list is loaded.
            if (!(((TdApi.LoadChats) query).chatList instanceof TdApi.ChatListMain) || chatsLoaded) return error(404, "Not Found");
            // The limit is not read: the first call announces every chat of the account at once,
            // where TDLib loads at most limit chats per call.
            chatsLoaded = true;
            for (long peer : server.chats(userId)) announceChat(peer);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.RegisterDevice || query instanceof TdApi.ProcessPushNotification) {
            // Updates reach the sessions of this machine directly; no push service is involved.
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.GetUser) {
            TdApi.User user = server.user(((TdApi.GetUser) query).userId);
            return user != null ? user : error(404, "User not found");
        }
        if (query instanceof TdApi.CreatePrivateChat) {
            long peer = ((TdApi.CreatePrivateChat) query).userId;
            if (server.user(peer) == null) return error(400, "User not found");
            server.addChat(userId, peer);
            announceChat(peer);
            return new TdApi.Chat(peer, server.user(peer).firstName);
        }
        if (query instanceof TdApi.DownloadFile) return download(((TdApi.DownloadFile) query).fileId);
        long chatId = chatOf(query);
        if (!server.chats(userId).contains(chatId)) return error(400, "Chat not found");
        if (query instanceof TdApi.OpenChat) return new TdApi.Ok();
        if (query instanceof TdApi.SendMessage) return sendMessage(chatId, ((TdApi.SendMessage) query).inputMessageContent);
        if (query instanceof TdApi.GetChatHistory) {
            TdApi.GetChatHistory h = (TdApi.GetChatHistory) query;
            if (h.limit <= 0) return error(400, "Parameter limit must be positive");
            List<TdApi.Message> all = server.history(userId, chatId);
            int start = 0;
            while (h.fromMessageId != 0 && start < all.size() && all.get(start).id > h.fromMessageId) start++;
            start = Math.max(0, start + h.offset);
            List<TdApi.Message> page = all.subList(Math.min(start, all.size()), Math.min(start + h.limit, all.size()));
            return new TdApi.Messages(all.size(), page.toArray(new TdApi.Message[0]));
        }
        if (query instanceof TdApi.SendChatAction) {
            server.chatAction(userId, chatId, ((TdApi.SendChatAction) query).action);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.ViewMessages) {
            server.view(userId, chatId, ((TdApi.ViewMessages) query).messageIds);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.DeleteMessages) {
            TdApi.DeleteMessages d = (TdApi.DeleteMessages) query;
            server.delete(userId, chatId, d.messageIds, d.revoke);
            return new TdApi.Ok();
        }
        return error(400, "Request " + query.getClass().getSimpleName() + " is not supported by the local server");
    }

    private long chatOf(TdApi.Function<?> query) {
        if (query instanceof TdApi.OpenChat) return ((TdApi.OpenChat) query).chatId;
        if (query instanceof TdApi.SendMessage) return ((TdApi.SendMessage) query).chatId;
        if (query instanceof TdApi.GetChatHistory) return ((TdApi.GetChatHistory) query).chatId;
        if (query instanceof TdApi.SendChatAction) return ((TdApi.SendChatAction) query).chatId;
        if (query instanceof TdApi.ViewMessages) return ((TdApi.ViewMessages) query).chatId;
        if (query instanceof TdApi.DeleteMessages) return ((TdApi.DeleteMessages) query).chatId;
        return -1;
    }

    private void announceChat(long peer) {
        if (!knownChats.add(peer)) return;
        TdApi.User user = server.user(peer);
        update(new TdApi.UpdateUser(user));
        update(new TdApi.UpdateNewChat(new TdApi.Chat(peer, user.firstName)));
    }

    /**
     * Unlike TDLib, the sending session gets no updateNewMessage for its own message, because
     * LocalServer.deliver skips the sender. It learns of the message from the returned pending
     * object and then from updateMessageSendSucceeded, while other sessions of the same account do
     * get updateNewMessage.
     */
    private TdApi.Object sendMessage(long chatId, TdApi.InputMessageContent content) throws IOException {
        LocalServer.Msg m = new LocalServer.Msg();
        m.from = userId;
        m.to = chatId;
        TdApi.InputFile file = null;
        if (content instanceof TdApi.InputMessageText) {
            m.kind = "text";
            m.text = ((TdApi.InputMessageText) content).text.text;
        } else if (content instanceof TdApi.InputMessagePhoto) {
            m.kind = "photo";
            file = ((TdApi.InputMessagePhoto) content).photo;
            m.text = text(((TdApi.InputMessagePhoto) content).caption);
        } else if (content instanceof TdApi.InputMessageAnimation) {
            m.kind = "animation";
            file = ((TdApi.InputMessageAnimation) content).animation;
            m.text = text(((TdApi.InputMessageAnimation) content).caption);
        } else if (content instanceof TdApi.InputMessageVideo) {
            m.kind = "video";
            file = ((TdApi.InputMessageVideo) content).video;
            m.text = text(((TdApi.InputMessageVideo) content).caption);
        } else if (content instanceof TdApi.InputMessageVoiceNote) {
            m.kind = "voice";
            file = ((TdApi.InputMessageVoiceNote) content).voiceNote;
            m.duration = ((TdApi.InputMessageVoiceNote) content).duration;
        } else if (content instanceof TdApi.InputMessageSticker) {
            m.kind = "sticker";
            file = ((TdApi.InputMessageSticker) content).sticker;
            m.emoji = ((TdApi.InputMessageSticker) content).emoji;
        } else if (content instanceof TdApi.InputMessageContact) {
            TdApi.Contact c = ((TdApi.InputMessageContact) content).contact;
            m.kind = "contact";
            m.contactPhone = c.phoneNumber;
            m.contactFirst = c.firstName == null ? "" : c.firstName;
            m.contactLast = c.lastName == null ? "" : c.lastName;
            m.vcard = c.vcard == null ? "" : c.vcard;
        } else {
            return error(400, "Message content must be non-empty");
        }
        if (file != null) {
            if (!(file instanceof TdApi.InputFileLocal)) return error(400, "Unsupported input file");
            String path = ((TdApi.InputFileLocal) file).path;
            if (!new File(path).isFile()) return error(400, "File not found: " + path);
            m.fileId = server.storeFile(path);
            String extension = path.substring(path.lastIndexOf('.') + 1);
            m.mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (m.mime == null) m.mime = "application/octet-stream";
        }
        long temporaryId = pendingId++;
        TdApi.Message pending = new TdApi.Message(temporaryId, chatId, true, new TdApi.MessageSendingStatePending(),
            LocalServer.now(), LocalServer.content(m));
        server.deliver(m, this);
        update(new TdApi.UpdateMessageSendSucceeded(server.message(m, userId), temporaryId));
        return pending;
    }

    private static String text(TdApi.FormattedText caption) {
        return caption == null ? "" : caption.text;
    }

    /**
     * Unlike TDLib, the copy is finished before the File is returned whatever the synchronous flag
     * says, and no updateFile progress updates are sent.
     */
    private TdApi.Object download(int fileId) throws IOException {
        String name = server.fileName(fileId);
        if (name == null) return error(404, "File not found");
        File local = new File(filesDirectory, fileId + "_" + name);
        if (!local.exists()) Files.copy(server.fileData(fileId).toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new TdApi.File(fileId, new TdApi.LocalFile(local.getPath(), true));
    }
}
