/*
 * Several constructors, mostly of input contents and functions, take more arguments than they keep
 * and drop the rest, where TDLib's generated classes store every argument in a field. No class
 * here has TDLib's no-argument constructor. Most object constructors take only the fields in the
 * class's TL line, an argument list TDLib's classes do not offer.
 */
package org.drinkless.tdlib;

import java.util.zip.CRC32;

/**
 * Stand-in for TDLib's TdApi (TDLib is not served): only the objects, functions and fields that
 * the project's code uses, plus the few the local server (LocalServer) needs to answer them.
 * Each CONSTRUCTOR is the CRC32 of the class's TL line as written here, TDLib's own rule, so
 * classes without fields carry TDLib's values.
 */
public class TdApi {
    /**
     * A line that lists fewer fields than TDLib's scheme yields a number other than TDLib's, even
     * for some classes written here with no fields. textEntity and authorizationStateWaitPassword
     * are examples: TDLib's carry an offset, a length and a type, and a password hint among other
     * fields.
     */
    static int id(String tl) {
        CRC32 crc = new CRC32();
        crc.update(tl.getBytes());
        return (int) crc.getValue();
    }

    public abstract static class Object {
        public abstract int getConstructor();

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    public abstract static class Function<R extends Object> extends Object {
    }

    // Objects

    public static class Ok extends Object {
        public static final int CONSTRUCTOR = id("ok = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Error extends Object {
        public int code;
        public String message;
        public Error(int code, String message) { this.code = code; this.message = message; }
        public static final int CONSTRUCTOR = id("error code:int32 message:string = Error");
        public int getConstructor() { return CONSTRUCTOR; }
        @Override public String toString() { return "Error " + code + ": " + message; }
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;
        public FormattedText(String text, TextEntity[] entities) { this.text = text; this.entities = entities; }
        public static final int CONSTRUCTOR = id("formattedText text:string entities:vector<textEntity> = FormattedText");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    /**
     * With no fields, entity arrays can carry no formatting in this stub.
     */
    public static class TextEntity extends Object {
        public static final int CONSTRUCTOR = id("textEntity = TextEntity");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class TermsOfService extends Object {
        public FormattedText text;
        public TermsOfService(FormattedText text) { this.text = text; }
        public static final int CONSTRUCTOR = id("termsOfService text:formattedText = TermsOfService");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class LocalFile extends Object {
        public String path;
        public boolean isDownloadingCompleted;
        public LocalFile(String path, boolean isDownloadingCompleted) { this.path = path; this.isDownloadingCompleted = isDownloadingCompleted; }
        public static final int CONSTRUCTOR = id("localFile path:string is_downloading_completed:Bool = LocalFile");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class File extends Object {
        public int id;
        public LocalFile local;
        public File(int id, LocalFile local) { this.id = id; this.local = local; }
        public static final int CONSTRUCTOR = id("file id:int32 local:localFile = File");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class PhotoSize extends Object {
        public File photo;
        public int width;
        public int height;
        public PhotoSize(File photo, int width, int height) { this.photo = photo; this.width = width; this.height = height; }
        public static final int CONSTRUCTOR = id("photoSize photo:file width:int32 height:int32 = PhotoSize");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Photo extends Object {
        public PhotoSize[] sizes;
        public Photo(PhotoSize[] sizes) { this.sizes = sizes; }
        public static final int CONSTRUCTOR = id("photo sizes:vector<photoSize> = Photo");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class ChatPhoto extends Object {
        public PhotoSize[] sizes;
        public ChatPhoto(PhotoSize[] sizes) { this.sizes = sizes; }
        public static final int CONSTRUCTOR = id("chatPhoto sizes:vector<photoSize> = ChatPhoto");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UserFullInfo extends Object {
        public ChatPhoto photo;
        public UserFullInfo(ChatPhoto photo) { this.photo = photo; }
        public static final int CONSTRUCTOR = id("userFullInfo photo:chatPhoto = UserFullInfo");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class UserStatus extends Object {
    }

    public static class UserStatusOnline extends UserStatus {
        public int expires;
        public UserStatusOnline(int expires) { this.expires = expires; }
        public static final int CONSTRUCTOR = id("userStatusOnline expires:int32 = UserStatus");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UserStatusOffline extends UserStatus {
        public int wasOnline;
        public UserStatusOffline(int wasOnline) { this.wasOnline = wasOnline; }
        public static final int CONSTRUCTOR = id("userStatusOffline was_online:int32 = UserStatus");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UserStatusRecently extends UserStatus {
        public static final int CONSTRUCTOR = id("userStatusRecently = UserStatus");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UserStatusLastWeek extends UserStatus {
        public static final int CONSTRUCTOR = id("userStatusLastWeek = UserStatus");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UserStatusLastMonth extends UserStatus {
        public static final int CONSTRUCTOR = id("userStatusLastMonth = UserStatus");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class User extends Object {
        public long id;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public UserStatus status;
        public User(long id, String firstName, String lastName, String phoneNumber, UserStatus status) {
            this.id = id; this.firstName = firstName; this.lastName = lastName; this.phoneNumber = phoneNumber; this.status = status;
        }
        public static final int CONSTRUCTOR = id("user id:int53 first_name:string last_name:string phone_number:string status:UserStatus = User");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Chat extends Object {
        public long id;
        public String title;
        public Chat(long id, String title) { this.id = id; this.title = title; }
        public static final int CONSTRUCTOR = id("chat id:int53 title:string = Chat");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class ChatList extends Object {
    }

    public static class ChatListMain extends ChatList {
        public static final int CONSTRUCTOR = id("chatListMain = ChatList");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class ChatListArchive extends ChatList {
        public static final int CONSTRUCTOR = id("chatListArchive = ChatList");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class ChatAction extends Object {
    }

    public static class ChatActionTyping extends ChatAction {
        public static final int CONSTRUCTOR = id("chatActionTyping = ChatAction");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class ChatActionCancel extends ChatAction {
        public static final int CONSTRUCTOR = id("chatActionCancel = ChatAction");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class OptionValue extends Object {
    }

    public static class OptionValueBoolean extends OptionValue {
        public boolean value;
        public OptionValueBoolean(boolean value) { this.value = value; }
        public static final int CONSTRUCTOR = id("optionValueBoolean value:Bool = OptionValue");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class OptionValueInteger extends OptionValue {
        public long value;
        public OptionValueInteger(long value) { this.value = value; }
        public static final int CONSTRUCTOR = id("optionValueInteger value:int64 = OptionValue");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class OptionValueString extends OptionValue {
        public String value;
        public OptionValueString(String value) { this.value = value; }
        public static final int CONSTRUCTOR = id("optionValueString value:string = OptionValue");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class DeviceToken extends Object {
    }

    public static class DeviceTokenFirebaseCloudMessaging extends DeviceToken {
        public String token;
        public boolean encrypt;
        public DeviceTokenFirebaseCloudMessaging(String token, boolean encrypt) { this.token = token; this.encrypt = encrypt; }
        public static final int CONSTRUCTOR = id("deviceTokenFirebaseCloudMessaging token:string encrypt:Bool = DeviceToken");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class MessageSource extends Object {
    }

    public static class MessageSourceNotification extends MessageSource {
        public static final int CONSTRUCTOR = id("messageSourceNotification = MessageSource");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    // Authorization

    public abstract static class AuthenticationCodeType extends Object {
        public int length;
    }

    public static class AuthenticationCodeTypeTelegramMessage extends AuthenticationCodeType {
        public AuthenticationCodeTypeTelegramMessage(int length) { this.length = length; }
        public static final int CONSTRUCTOR = id("authenticationCodeTypeTelegramMessage length:int32 = AuthenticationCodeType");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthenticationCodeTypeSms extends AuthenticationCodeType {
        public AuthenticationCodeTypeSms(int length) { this.length = length; }
        public static final int CONSTRUCTOR = id("authenticationCodeTypeSms length:int32 = AuthenticationCodeType");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthenticationCodeTypeCall extends AuthenticationCodeType {
        public AuthenticationCodeTypeCall(int length) { this.length = length; }
        public static final int CONSTRUCTOR = id("authenticationCodeTypeCall length:int32 = AuthenticationCodeType");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthenticationCodeTypeMissedCall extends AuthenticationCodeType {
        public AuthenticationCodeTypeMissedCall(int length) { this.length = length; }
        public static final int CONSTRUCTOR = id("authenticationCodeTypeMissedCall length:int32 = AuthenticationCodeType");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthenticationCodeInfo extends Object {
        public String phoneNumber;
        public AuthenticationCodeType type;
        public AuthenticationCodeInfo(String phoneNumber, AuthenticationCodeType type) { this.phoneNumber = phoneNumber; this.type = type; }
        public static final int CONSTRUCTOR = id("authenticationCodeInfo phone_number:string type:AuthenticationCodeType = AuthenticationCodeInfo");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState {
        public static final int CONSTRUCTOR = id("authorizationStateWaitTdlibParameters = AuthorizationState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState {
        public static final int CONSTRUCTOR = id("authorizationStateWaitPhoneNumber = AuthorizationState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthorizationStateWaitCode extends AuthorizationState {
        public AuthenticationCodeInfo codeInfo;
        public AuthorizationStateWaitCode(AuthenticationCodeInfo codeInfo) { this.codeInfo = codeInfo; }
        public static final int CONSTRUCTOR = id("authorizationStateWaitCode code_info:authenticationCodeInfo = AuthorizationState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthorizationStateWaitRegistration extends AuthorizationState {
        public TermsOfService termsOfService;
        public AuthorizationStateWaitRegistration(TermsOfService termsOfService) { this.termsOfService = termsOfService; }
        public static final int CONSTRUCTOR = id("authorizationStateWaitRegistration terms_of_service:termsOfService = AuthorizationState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthorizationStateWaitPassword extends AuthorizationState {
        public static final int CONSTRUCTOR = id("authorizationStateWaitPassword = AuthorizationState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AuthorizationStateReady extends AuthorizationState {
        public static final int CONSTRUCTOR = id("authorizationStateReady = AuthorizationState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    // Message contents

    public static class Audio extends Object {
        public int duration;
        public String mimeType;
        public File audio;
        public Audio(int duration, String mimeType, File audio) { this.duration = duration; this.mimeType = mimeType; this.audio = audio; }
        public static final int CONSTRUCTOR = id("audio duration:int32 mime_type:string audio:file = Audio");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class VoiceNote extends Object {
        public int duration;
        public String mimeType;
        public File voice;
        public VoiceNote(int duration, String mimeType, File voice) { this.duration = duration; this.mimeType = mimeType; this.voice = voice; }
        public static final int CONSTRUCTOR = id("voiceNote duration:int32 mime_type:string voice:file = VoiceNote");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Video extends Object {
        public String mimeType;
        public File video;
        public Video(String mimeType, File video) { this.mimeType = mimeType; this.video = video; }
        public static final int CONSTRUCTOR = id("video mime_type:string video:file = Video");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Animation extends Object {
        public String mimeType;
        public File animation;
        public Animation(String mimeType, File animation) { this.mimeType = mimeType; this.animation = animation; }
        public static final int CONSTRUCTOR = id("animation mime_type:string animation:file = Animation");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Location extends Object {
        public double latitude;
        public double longitude;
        public Location(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
        public static final int CONSTRUCTOR = id("location latitude:double longitude:double = Location");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Contact extends Object {
        public String phoneNumber;
        public String firstName;
        public String lastName;
        public String vcard;
        public long userId;
        public Contact(String phoneNumber, String firstName, String lastName, String vcard, long userId) {
            this.phoneNumber = phoneNumber; this.firstName = firstName; this.lastName = lastName; this.vcard = vcard; this.userId = userId;
        }
        public static final int CONSTRUCTOR = id("contact phone_number:string first_name:string last_name:string vcard:string user_id:int53 = Contact");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class StickerFormat extends Object {
    }

    public static class StickerFormatWebp extends StickerFormat {
        public static final int CONSTRUCTOR = id("stickerFormatWebp = StickerFormat");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class StickerFormatTgs extends StickerFormat {
        public static final int CONSTRUCTOR = id("stickerFormatTgs = StickerFormat");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class StickerFormatWebm extends StickerFormat {
        public static final int CONSTRUCTOR = id("stickerFormatWebm = StickerFormat");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Sticker extends Object {
        public String emoji;
        public StickerFormat format;
        public File sticker;
        public Sticker(String emoji, StickerFormat format, File sticker) { this.emoji = emoji; this.format = format; this.sticker = sticker; }
        public static final int CONSTRUCTOR = id("sticker emoji:string format:StickerFormat sticker:file = Sticker");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class AnimatedEmoji extends Object {
        public Sticker sticker;
        public AnimatedEmoji(Sticker sticker) { this.sticker = sticker; }
        public static final int CONSTRUCTOR = id("animatedEmoji sticker:sticker = AnimatedEmoji");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public FormattedText text;
        public MessageText(FormattedText text) { this.text = text; }
        public static final int CONSTRUCTOR = id("messageText text:formattedText = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageAudio extends MessageContent {
        public Audio audio;
        public FormattedText caption;
        public MessageAudio(Audio audio, FormattedText caption) { this.audio = audio; this.caption = caption; }
        public static final int CONSTRUCTOR = id("messageAudio audio:audio caption:formattedText = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageVoiceNote extends MessageContent {
        public VoiceNote voiceNote;
        public FormattedText caption;
        public MessageVoiceNote(VoiceNote voiceNote, FormattedText caption) { this.voiceNote = voiceNote; this.caption = caption; }
        public static final int CONSTRUCTOR = id("messageVoiceNote voice_note:voiceNote caption:formattedText = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageVideo extends MessageContent {
        public Video video;
        public FormattedText caption;
        public MessageVideo(Video video, FormattedText caption) { this.video = video; this.caption = caption; }
        public static final int CONSTRUCTOR = id("messageVideo video:video caption:formattedText = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageLocation extends MessageContent {
        public Location location;
        public MessageLocation(Location location) { this.location = location; }
        public static final int CONSTRUCTOR = id("messageLocation location:location = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageContact extends MessageContent {
        public Contact contact;
        public MessageContact(Contact contact) { this.contact = contact; }
        public static final int CONSTRUCTOR = id("messageContact contact:contact = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessagePhoto extends MessageContent {
        public Photo photo;
        public FormattedText caption;
        public MessagePhoto(Photo photo, FormattedText caption) { this.photo = photo; this.caption = caption; }
        public static final int CONSTRUCTOR = id("messagePhoto photo:photo caption:formattedText = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageSticker extends MessageContent {
        public Sticker sticker;
        public MessageSticker(Sticker sticker) { this.sticker = sticker; }
        public static final int CONSTRUCTOR = id("messageSticker sticker:sticker = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageAnimatedEmoji extends MessageContent {
        public AnimatedEmoji animatedEmoji;
        public String emoji;
        public MessageAnimatedEmoji(AnimatedEmoji animatedEmoji, String emoji) { this.animatedEmoji = animatedEmoji; this.emoji = emoji; }
        public static final int CONSTRUCTOR = id("messageAnimatedEmoji animated_emoji:animatedEmoji emoji:string = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageAnimation extends MessageContent {
        public Animation animation;
        public FormattedText caption;
        public MessageAnimation(Animation animation, FormattedText caption) { this.animation = animation; this.caption = caption; }
        public static final int CONSTRUCTOR = id("messageAnimation animation:animation caption:formattedText = MessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class MessageSendingState extends Object {
    }

    public static class MessageSendingStatePending extends MessageSendingState {
        public static final int CONSTRUCTOR = id("messageSendingStatePending = MessageSendingState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class MessageSendingStateFailed extends MessageSendingState {
        public static final int CONSTRUCTOR = id("messageSendingStateFailed = MessageSendingState");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Message extends Object {
        public long id;
        public long chatId;
        public boolean isOutgoing;
        public MessageSendingState sendingState;
        public int date;
        public MessageContent content;
        public Message(long id, long chatId, boolean isOutgoing, MessageSendingState sendingState, int date, MessageContent content) {
            this.id = id; this.chatId = chatId; this.isOutgoing = isOutgoing; this.sendingState = sendingState; this.date = date; this.content = content;
        }
        public static final int CONSTRUCTOR = id("message id:int53 chat_id:int53 is_outgoing:Bool sending_state:MessageSendingState date:int32 content:MessageContent = Message");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Messages extends Object {
        public int totalCount;
        public Message[] messages;
        public Messages(int totalCount, Message[] messages) { this.totalCount = totalCount; this.messages = messages; }
        public static final int CONSTRUCTOR = id("messages total_count:int32 messages:vector<message> = Messages");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    // Input contents; the types the code passes only as null have no members here.

    public abstract static class InputFile extends Object {
    }

    public static class InputFileLocal extends InputFile {
        public String path;
        public InputFileLocal(String path) { this.path = path; }
        public static final int CONSTRUCTOR = id("inputFileLocal path:string = InputFile");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public abstract static class InputThumbnail extends Object {
    }

    public abstract static class MessageSelfDestructType extends Object {
    }

    public abstract static class LinkPreviewOptions extends Object {
    }

    public abstract static class InputMessageReplyTo extends Object {
    }

    public abstract static class MessageSendOptions extends Object {
    }

    public abstract static class ReplyMarkup extends Object {
    }

    public abstract static class PhoneNumberAuthenticationSettings extends Object {
    }

    public abstract static class InputMessageContent extends Object {
    }

    public static class InputMessageText extends InputMessageContent {
        public FormattedText text;
        /**
         * linkPreviewOptions and clearDraft are dropped.
         */
        public InputMessageText(FormattedText text, LinkPreviewOptions linkPreviewOptions, boolean clearDraft) { this.text = text; }
        public static final int CONSTRUCTOR = id("inputMessageText text:formattedText = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class InputMessageContact extends InputMessageContent {
        public Contact contact;
        public InputMessageContact(Contact contact) { this.contact = contact; }
        public static final int CONSTRUCTOR = id("inputMessageContact contact:contact = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class InputMessagePhoto extends InputMessageContent {
        public InputFile photo;
        public FormattedText caption;
        /**
         * Only photo and caption are kept; the thumbnail, sticker ids, size, caption placement,
         * self-destruct type and spoiler flag are dropped.
         */
        public InputMessagePhoto(InputFile photo, InputThumbnail thumbnail, int[] addedStickerFileIds, int width, int height,
                                 FormattedText caption, boolean showCaptionAboveMedia, MessageSelfDestructType selfDestructType, boolean hasSpoiler) {
            this.photo = photo; this.caption = caption;
        }
        public static final int CONSTRUCTOR = id("inputMessagePhoto photo:InputFile caption:formattedText = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class InputMessageAnimation extends InputMessageContent {
        public InputFile animation;
        public FormattedText caption;
        /**
         * Only animation and caption are kept; the thumbnail, sticker ids, duration, size, caption
         * placement and spoiler flag are dropped.
         */
        public InputMessageAnimation(InputFile animation, InputThumbnail thumbnail, int[] addedStickerFileIds, int duration, int width, int height,
                                     FormattedText caption, boolean showCaptionAboveMedia, boolean hasSpoiler) {
            this.animation = animation; this.caption = caption;
        }
        public static final int CONSTRUCTOR = id("inputMessageAnimation animation:InputFile caption:formattedText = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class InputMessageVideo extends InputMessageContent {
        public InputFile video;
        public FormattedText caption;
        /**
         * Only video and caption are kept; duration, size, the streaming flag and the remaining
         * arguments are dropped.
         */
        public InputMessageVideo(InputFile video, InputThumbnail thumbnail, int[] addedStickerFileIds, int duration, int width, int height,
                                 boolean supportsStreaming, FormattedText caption, boolean showCaptionAboveMedia,
                                 MessageSelfDestructType selfDestructType, boolean hasSpoiler) {
            this.video = video; this.caption = caption;
        }
        public static final int CONSTRUCTOR = id("inputMessageVideo video:InputFile caption:formattedText = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class InputMessageVoiceNote extends InputMessageContent {
        public InputFile voiceNote;
        public int duration;
        public FormattedText caption;
        /**
         * waveform and selfDestructType are dropped.
         */
        public InputMessageVoiceNote(InputFile voiceNote, int duration, byte[] waveform, FormattedText caption, MessageSelfDestructType selfDestructType) {
            this.voiceNote = voiceNote; this.duration = duration; this.caption = caption;
        }
        public static final int CONSTRUCTOR = id("inputMessageVoiceNote voice_note:InputFile duration:int32 caption:formattedText = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class InputMessageSticker extends InputMessageContent {
        public InputFile sticker;
        public String emoji;
        /**
         * thumbnail, width and height are dropped.
         */
        public InputMessageSticker(InputFile sticker, InputThumbnail thumbnail, int width, int height, String emoji) {
            this.sticker = sticker; this.emoji = emoji;
        }
        public static final int CONSTRUCTOR = id("inputMessageSticker sticker:InputFile emoji:string = InputMessageContent");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    // Updates

    public abstract static class Update extends Object {
    }

    public static class UpdateAuthorizationState extends Update {
        public AuthorizationState authorizationState;
        public UpdateAuthorizationState(AuthorizationState authorizationState) { this.authorizationState = authorizationState; }
        public static final int CONSTRUCTOR = id("updateAuthorizationState authorization_state:AuthorizationState = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateNewMessage extends Update {
        public Message message;
        public UpdateNewMessage(Message message) { this.message = message; }
        public static final int CONSTRUCTOR = id("updateNewMessage message:message = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateMessageSendSucceeded extends Update {
        public Message message;
        public long oldMessageId;
        public UpdateMessageSendSucceeded(Message message, long oldMessageId) { this.message = message; this.oldMessageId = oldMessageId; }
        public static final int CONSTRUCTOR = id("updateMessageSendSucceeded message:message old_message_id:int53 = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateDeleteMessages extends Update {
        public long chatId;
        public long[] messageIds;
        public boolean isPermanent;
        public boolean fromCache;
        public UpdateDeleteMessages(long chatId, long[] messageIds, boolean isPermanent, boolean fromCache) {
            this.chatId = chatId; this.messageIds = messageIds; this.isPermanent = isPermanent; this.fromCache = fromCache;
        }
        public static final int CONSTRUCTOR = id("updateDeleteMessages chat_id:int53 message_ids:vector<int53> is_permanent:Bool from_cache:Bool = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateUser extends Update {
        public User user;
        public UpdateUser(User user) { this.user = user; }
        public static final int CONSTRUCTOR = id("updateUser user:user = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateUserStatus extends Update {
        public long userId;
        public UserStatus status;
        public UpdateUserStatus(long userId, UserStatus status) { this.userId = userId; this.status = status; }
        public static final int CONSTRUCTOR = id("updateUserStatus user_id:int53 status:UserStatus = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateUserFullInfo extends Update {
        public long userId;
        public UserFullInfo userFullInfo;
        public UpdateUserFullInfo(long userId, UserFullInfo userFullInfo) { this.userId = userId; this.userFullInfo = userFullInfo; }
        public static final int CONSTRUCTOR = id("updateUserFullInfo user_id:int53 user_full_info:userFullInfo = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateNewChat extends Update {
        public Chat chat;
        public UpdateNewChat(Chat chat) { this.chat = chat; }
        public static final int CONSTRUCTOR = id("updateNewChat chat:chat = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateChatReadOutbox extends Update {
        public long chatId;
        public long lastReadOutboxMessageId;
        public UpdateChatReadOutbox(long chatId, long lastReadOutboxMessageId) { this.chatId = chatId; this.lastReadOutboxMessageId = lastReadOutboxMessageId; }
        public static final int CONSTRUCTOR = id("updateChatReadOutbox chat_id:int53 last_read_outbox_message_id:int53 = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateChatAction extends Update {
        public long chatId;
        public ChatAction action;
        public UpdateChatAction(long chatId, ChatAction action) { this.chatId = chatId; this.action = action; }
        public static final int CONSTRUCTOR = id("updateChatAction chat_id:int53 action:ChatAction = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class UpdateOption extends Update {
        public String name;
        public OptionValue value;
        public UpdateOption(String name, OptionValue value) { this.name = name; this.value = value; }
        public static final int CONSTRUCTOR = id("updateOption name:string value:OptionValue = Update");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    // Functions

    public static class SetTdlibParameters extends Function<Ok> {
        public boolean useTestDc;
        public String databaseDirectory;
        public String filesDirectory;
        public int apiId;
        public String apiHash;
        /**
         * Only the test-server flag, both directories and the API id and hash are kept. The
         * encryption key, the database and secret-chat flags, the language code, the device model
         * and the versions are dropped.
         */
        public SetTdlibParameters(boolean useTestDc, String databaseDirectory, String filesDirectory, byte[] databaseEncryptionKey,
                                  boolean useFileDatabase, boolean useChatInfoDatabase, boolean useMessageDatabase, boolean useSecretChats,
                                  int apiId, String apiHash, String systemLanguageCode, String deviceModel, String systemVersion,
                                  String applicationVersion) {
            this.useTestDc = useTestDc; this.databaseDirectory = databaseDirectory; this.filesDirectory = filesDirectory;
            this.apiId = apiId; this.apiHash = apiHash;
        }
        public static final int CONSTRUCTOR = id("setTdlibParameters use_test_dc:Bool database_directory:string files_directory:string api_id:int32 api_hash:string = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class SetLogVerbosityLevel extends Function<Ok> {
        public int newVerbosityLevel;
        public SetLogVerbosityLevel(int newVerbosityLevel) { this.newVerbosityLevel = newVerbosityLevel; }
        public static final int CONSTRUCTOR = id("setLogVerbosityLevel new_verbosity_level:int32 = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class SetOption extends Function<Ok> {
        public String name;
        public OptionValue value;
        public SetOption(String name, OptionValue value) { this.name = name; this.value = value; }
        public static final int CONSTRUCTOR = id("setOption name:string value:OptionValue = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class SetAuthenticationPhoneNumber extends Function<Ok> {
        public String phoneNumber;
        /**
         * settings is dropped, so authentication settings for the phone number have no effect
         * here.
         */
        public SetAuthenticationPhoneNumber(String phoneNumber, PhoneNumberAuthenticationSettings settings) { this.phoneNumber = phoneNumber; }
        public static final int CONSTRUCTOR = id("setAuthenticationPhoneNumber phone_number:string = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class CheckAuthenticationCode extends Function<Ok> {
        public String code;
        public CheckAuthenticationCode(String code) { this.code = code; }
        public static final int CONSTRUCTOR = id("checkAuthenticationCode code:string = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class RegisterUser extends Function<Ok> {
        public String firstName;
        public String lastName;
        /**
         * disableNotification is dropped.
         */
        public RegisterUser(String firstName, String lastName, boolean disableNotification) { this.firstName = firstName; this.lastName = lastName; }
        public static final int CONSTRUCTOR = id("registerUser first_name:string last_name:string = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class LoadChats extends Function<Ok> {
        public ChatList chatList;
        public int limit;
        public LoadChats(ChatList chatList, int limit) { this.chatList = chatList; this.limit = limit; }
        public static final int CONSTRUCTOR = id("loadChats chat_list:ChatList limit:int32 = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class RegisterDevice extends Function<Ok> {
        public DeviceToken deviceToken;
        public long[] otherUserIds;
        public RegisterDevice(DeviceToken deviceToken, long[] otherUserIds) { this.deviceToken = deviceToken; this.otherUserIds = otherUserIds; }
        public static final int CONSTRUCTOR = id("registerDevice device_token:DeviceToken other_user_ids:vector<int53> = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class ProcessPushNotification extends Function<Ok> {
        public String payload;
        public ProcessPushNotification(String payload) { this.payload = payload; }
        public static final int CONSTRUCTOR = id("processPushNotification payload:string = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class GetUser extends Function<User> {
        public long userId;
        public GetUser(long userId) { this.userId = userId; }
        public static final int CONSTRUCTOR = id("getUser user_id:int53 = User");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class CreatePrivateChat extends Function<Chat> {
        public long userId;
        public boolean force;
        public CreatePrivateChat(long userId, boolean force) { this.userId = userId; this.force = force; }
        public static final int CONSTRUCTOR = id("createPrivateChat user_id:int53 force:Bool = Chat");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class OpenChat extends Function<Ok> {
        public long chatId;
        public OpenChat(long chatId) { this.chatId = chatId; }
        public static final int CONSTRUCTOR = id("openChat chat_id:int53 = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class SendMessage extends Function<Message> {
        public long chatId;
        public InputMessageContent inputMessageContent;
        /**
         * messageThreadId, replyTo, options and replyMarkup are dropped, so replies, threads and
         * send options have no effect here.
         */
        public SendMessage(long chatId, long messageThreadId, InputMessageReplyTo replyTo, MessageSendOptions options,
                           ReplyMarkup replyMarkup, InputMessageContent inputMessageContent) {
            this.chatId = chatId; this.inputMessageContent = inputMessageContent;
        }
        public static final int CONSTRUCTOR = id("sendMessage chat_id:int53 input_message_content:InputMessageContent = Message");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class GetChatHistory extends Function<Messages> {
        public long chatId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public boolean onlyLocal;
        public GetChatHistory(long chatId, long fromMessageId, int offset, int limit, boolean onlyLocal) {
            this.chatId = chatId; this.fromMessageId = fromMessageId; this.offset = offset; this.limit = limit; this.onlyLocal = onlyLocal;
        }
        public static final int CONSTRUCTOR = id("getChatHistory chat_id:int53 from_message_id:int53 offset:int32 limit:int32 only_local:Bool = Messages");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class DownloadFile extends Function<File> {
        public int fileId;
        public boolean synchronous;
        /**
         * priority, offset and limit are dropped, so a download can't be ranked or limited to part
         * of the file.
         */
        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) { this.fileId = fileId; this.synchronous = synchronous; }
        public static final int CONSTRUCTOR = id("downloadFile file_id:int32 synchronous:Bool = File");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class SendChatAction extends Function<Ok> {
        public long chatId;
        public ChatAction action;
        /**
         * messageThreadId and businessConnectionId are dropped.
         */
        public SendChatAction(long chatId, long messageThreadId, String businessConnectionId, ChatAction action) { this.chatId = chatId; this.action = action; }
        public static final int CONSTRUCTOR = id("sendChatAction chat_id:int53 action:ChatAction = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class ViewMessages extends Function<Ok> {
        public long chatId;
        public long[] messageIds;
        /**
         * source and forceRead are dropped.
         */
        public ViewMessages(long chatId, long[] messageIds, MessageSource source, boolean forceRead) { this.chatId = chatId; this.messageIds = messageIds; }
        public static final int CONSTRUCTOR = id("viewMessages chat_id:int53 message_ids:vector<int53> = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class DeleteMessages extends Function<Ok> {
        public long chatId;
        public long[] messageIds;
        public boolean revoke;
        public DeleteMessages(long chatId, long[] messageIds, boolean revoke) { this.chatId = chatId; this.messageIds = messageIds; this.revoke = revoke; }
        public static final int CONSTRUCTOR = id("deleteMessages chat_id:int53 message_ids:vector<int53> revoke:Bool = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }

    public static class Close extends Function<Ok> {
        public static final int CONSTRUCTOR = id("close = Ok");
        public int getConstructor() { return CONSTRUCTOR; }
    }
}
