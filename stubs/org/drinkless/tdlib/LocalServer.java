/*
 * Imitates Telegram's servers only for private chats between accounts kept in one directory. A
 * Client reaches it through at() and registers with connect() once logged in. Changes that are
 * announced are written whole to server.bin before their updates are pushed, through
 * Client.update, to the sessions connected in this JVM.
 */
package org.drinkless.tdlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the TDLib stand-in: a small replacement for Telegram's servers on this machine (they
 * can't be had here). It keeps accounts, private chats, messages and uploaded files in a
 * directory, the setting "tdlib.server.dir" (a Java system property) or, unset, "tdlib-server"
 * beside the client's database directory. Clients of one JVM that name the same directory
 * talk to each other live. A login code goes out as a line "to <phone>: Telegram code <code>"
 * appended to sms.txt in that directory, the SMS this server would send.
 */
final class LocalServer {
    static final class Account implements Serializable {
        long id;
        String phone, firstName, lastName;
        long lastSeen, onlineUntil;
        final Set<Long> chats = new LinkedHashSet<>();
    }

    static final class Msg implements Serializable {
        long id, from, to;
        int date;
        String kind, text, mime, emoji;
        int fileId, duration;
        double latitude, longitude;
        String contactPhone, contactFirst, contactLast, vcard;
        boolean deletedForSender, deletedForRecipient, read;
    }

    static final class State implements Serializable {
        final Map<Long, Account> accounts = new HashMap<>();
        final List<Msg> messages = new ArrayList<>();
        final Map<String, String> codes = new HashMap<>();
        final Map<Integer, String> fileNames = new HashMap<>();
        long nextUserId = 1000001, nextMessageId = 1;
        int nextFileId = 1;
    }

    private static final Map<String, LocalServer> servers = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static synchronized LocalServer at(File dir) {
        String key = dir.getAbsolutePath();
        LocalServer server = servers.get(key);
        if (server == null) {
            server = new LocalServer(dir);
            servers.put(key, server);
        }
        return server;
    }

    final File dir;
    private State state = new State();
    private final Map<Long, List<Client>> connected = new HashMap<>();

    private LocalServer(File dir) {
        this.dir = dir;
        new File(dir, "files").mkdirs();
        File store = new File(dir, "server.bin");
        if (store.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
                state = (State) in.readObject();
            } catch (Exception e) {
                throw new IllegalStateException("Unreadable server store " + store, e);
            }
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "server.bin")))) {
            out.writeObject(state);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    // Accounts and sessions

    synchronized void sendCode(String phone) throws IOException {
        String code = String.format("%05d", random.nextInt(100000));
        state.codes.put(phone, code);
        save();
        try (FileWriter sms = new FileWriter(new File(dir, "sms.txt"), true)) {
            sms.write("to +" + phone + ": Telegram code " + code + "\n");
        }
    }

    synchronized boolean checkCode(String phone, String code) {
        if (code == null || !code.equals(state.codes.get(phone))) return false;
        state.codes.remove(phone);
        save();
        return true;
    }

    synchronized Account findByPhone(String phone) {
        for (Account a : state.accounts.values()) if (a.phone.equals(phone)) return a;
        return null;
    }

    synchronized Account account(long id) {
        return state.accounts.get(id);
    }

    synchronized Account register(String phone, String firstName, String lastName) {
        Account a = new Account();
        a.id = state.nextUserId++;
        a.phone = phone;
        a.firstName = firstName;
        a.lastName = lastName;
        a.lastSeen = now();
        state.accounts.put(a.id, a);
        save();
        return a;
    }

    synchronized void connect(long userId, Client client) {
        List<Client> list = connected.get(userId);
        if (list == null) connected.put(userId, list = new CopyOnWriteArrayList<>());
        if (!list.contains(client)) list.add(client);
    }

    synchronized void disconnect(long userId, Client client) {
        List<Client> list = connected.get(userId);
        if (list != null) list.remove(client);
    }

    private void push(long userId, TdApi.Object update, Client except) {
        List<Client> list = connected.get(userId);
        if (list != null) for (Client c : list) if (c != except) c.update(update);
    }

    synchronized TdApi.User user(long id) {
        Account a = state.accounts.get(id);
        if (a == null) return null;
        TdApi.UserStatus status = a.onlineUntil > now()
            ? new TdApi.UserStatusOnline((int) a.onlineUntil) : new TdApi.UserStatusOffline((int) a.lastSeen);
        return new TdApi.User(a.id, a.firstName, a.lastName, a.phone, status);
    }

    /** Marks the user online for five minutes (renewed by each request) or offline, and tells the user's chats. */
    synchronized void setOnline(long userId, boolean online) {
        Account a = state.accounts.get(userId);
        a.lastSeen = now();
        a.onlineUntil = online ? a.lastSeen + 300 : 0;
        save();
        TdApi.UserStatus status = user(userId).status;
        for (long peer : a.chats) push(peer, new TdApi.UpdateUserStatus(userId, status), null);
    }

    synchronized void touch(long userId) {
        Account a = state.accounts.get(userId);
        if (a != null && a.onlineUntil > now()) {
            a.lastSeen = now();
            a.onlineUntil = a.lastSeen + 300;
        }
    }

    // Chats and messages; the private chat with a user has the user's id.

    synchronized List<Long> chats(long userId) {
        return new ArrayList<>(state.accounts.get(userId).chats);
    }

    /** Adds the chat to the user's list; true when it is new there. */
    synchronized boolean addChat(long userId, long peer) {
        boolean added = state.accounts.get(userId).chats.add(peer);
        if (added) save();
        return added;
    }

    synchronized int storeFile(String localPath) throws IOException {
        File source = new File(localPath);
        int id = state.nextFileId++;
        Files.copy(source.toPath(), new File(dir, "files/" + id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        state.fileNames.put(id, source.getName());
        save();
        return id;
    }

    synchronized String fileName(int id) {
        return state.fileNames.get(id);
    }

    File fileData(int id) {
        return new File(dir, "files/" + id);
    }

    /** Stores a message and hands it to the recipient's and the sender's other sessions. */
    synchronized void deliver(Msg m, Client sender) {
        m.id = state.nextMessageId++;
        m.date = now();
        state.messages.add(m);
        addChat(m.from, m.to);
        if (addChat(m.to, m.from)) {
            push(m.to, new TdApi.UpdateUser(user(m.from)), null);
            push(m.to, new TdApi.UpdateNewChat(new TdApi.Chat(m.from, user(m.from).firstName)), null);
        }
        save();
        push(m.to, new TdApi.UpdateNewMessage(message(m, m.to)), null);
        push(m.from, new TdApi.UpdateNewMessage(message(m, m.from)), sender);
    }

    private static boolean visible(Msg m, long userId, long peer) {
        return (m.from == userId && m.to == peer && !m.deletedForSender)
            || (m.to == userId && m.from == peer && !m.deletedForRecipient);
    }

    /** The chat's messages that the user still sees, newest first. */
    synchronized List<TdApi.Message> history(long userId, long peer) {
        List<TdApi.Message> list = new ArrayList<>();
        for (int i = state.messages.size() - 1; i >= 0; i--) {
            Msg m = state.messages.get(i);
            if (visible(m, userId, peer)) list.add(message(m, userId));
        }
        return list;
    }

    /** Marks the peer's messages read and tells the peer how far its outbox was read. */
    synchronized void view(long userId, long peer, long[] ids) {
        long last = 0;
        for (Msg m : state.messages) {
            for (long id : ids) {
                if (m.id == id && m.from == peer && m.to == userId && !m.read) {
                    m.read = true;
                    last = Math.max(last, id);
                }
            }
        }
        if (last == 0) return;
        save();
        push(peer, new TdApi.UpdateChatReadOutbox(userId, last), null);
    }

    synchronized void delete(long userId, long peer, long[] ids, boolean revoke) {
        List<Long> deleted = new ArrayList<>();
        for (Msg m : state.messages) {
            for (long id : ids) {
                if (m.id == id && visible(m, userId, peer)) {
                    if (m.from == userId || revoke) m.deletedForSender = true;
                    if (m.to == userId || revoke) m.deletedForRecipient = true;
                    deleted.add(id);
                }
            }
        }
        if (deleted.isEmpty()) return;
        save();
        long[] gone = new long[deleted.size()];
        for (int i = 0; i < gone.length; i++) gone[i] = deleted.get(i);
        push(userId, new TdApi.UpdateDeleteMessages(peer, gone, true, false), null);
        if (revoke) push(peer, new TdApi.UpdateDeleteMessages(userId, gone, true, false), null);
    }

    void chatAction(long userId, long peer, TdApi.ChatAction action) {
        synchronized (this) {
            push(peer, new TdApi.UpdateChatAction(userId, action), null);
        }
    }

    /** The message as the given user sees it. */
    TdApi.Message message(Msg m, long userId) {
        boolean outgoing = m.from == userId;
        return new TdApi.Message(m.id, outgoing ? m.to : m.from, outgoing, null, m.date, content(m));
    }

    static TdApi.MessageContent content(Msg m) {
        TdApi.File file = new TdApi.File(m.fileId, new TdApi.LocalFile("", false));
        TdApi.FormattedText caption = new TdApi.FormattedText(m.text == null ? "" : m.text, new TdApi.TextEntity[0]);
        switch (m.kind) {
            case "photo":
                return new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(file, 0, 0)}), caption);
            case "animation":
                return new TdApi.MessageAnimation(new TdApi.Animation(m.mime, file), caption);
            case "video":
                return new TdApi.MessageVideo(new TdApi.Video(m.mime, file), caption);
            case "voice":
                return new TdApi.MessageVoiceNote(new TdApi.VoiceNote(m.duration, m.mime, file), caption);
            case "sticker":
                return new TdApi.MessageSticker(new TdApi.Sticker(m.emoji == null ? "" : m.emoji, new TdApi.StickerFormatWebp(), file));
            case "contact":
                return new TdApi.MessageContact(new TdApi.Contact(m.contactPhone, m.contactFirst, m.contactLast, m.vcard, 0));
            default:
                return new TdApi.MessageText(caption);
        }
    }
}
