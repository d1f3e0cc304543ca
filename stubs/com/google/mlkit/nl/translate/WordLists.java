package com.google.mlkit.nl.translate;

import android.app.ActivityThread;

import java.io.File;
import java.io.IOException;
import java.lang.Character.UnicodeScript;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Part of the ML Kit stand-in (ML Kit and its models are not served): the word lists this
 * replacement ships in place of translation models. Each language has the same 20 entries in the
 * same order (hello, goodbye, thank you, please, sorry, yes, no, good morning, good night, good,
 * friend, love, today, tomorrow, how are you, where, home, water, I, you); "/" separates other
 * forms of an entry, the first being the one written out. Translation replaces each listed word
 * or phrase by the target's entry and leaves every other word as it is. Downloading a model
 * copies the language's list into the app's files (mlkit/translate/<tag>); English is built in.
 */
public final class WordLists {
    public static final Map<String, String> LISTS = new LinkedHashMap<>();
    /** The thread that ML Kit's work runs on here. */
    public static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ML Kit");
        t.setDaemon(true);
        return t;
    });

    static {
        String[] lines = {
            "en=hello/hi|goodbye/bye|thank you/thanks|please|sorry|yes|no|good morning|good night|good|friend|love|today|tomorrow|how are you|where|home|water|I|you",
            "af=hallo|totsiens|dankie|asseblief|jammer|ja|nee|goeiemôre|goeienag|goed|vriend|liefde|vandag|môre|hoe gaan dit|waar|huis|water|ek|jy",
            "ar=مرحبا|مع السلامة|شكرا|من فضلك|آسف|نعم|لا|صباح الخير|تصبح على خير|جيد|صديق|حب|اليوم|غدا|كيف حالك|أين|بيت/منزل|ماء|أنا|أنت",
            "be=прывітанне|да пабачэння|дзякуй|калі ласка|прабачце|так|не|добрай раніцы|дабранач|добры|сябар|каханне|сёння|заўтра|як справы|дзе|дом|вада|я|ты",
            "bg=здравей|довиждане|благодаря|моля|съжалявам|да|не|добро утро|лека нощ|добър|приятел|любов|днес|утре|как си|къде|дом/вкъщи|вода|аз|ти",
            "bn=নমস্কার/হ্যালো|বিদায়|ধন্যবাদ|দয়া করে|দুঃখিত|হ্যাঁ|না|সুপ্রভাত|শুভ রাত্রি|ভালো|বন্ধু|ভালোবাসা|আজ|আগামীকাল|কেমন আছ|কোথায়|বাড়ি|জল/পানি|আমি|তুমি",
            "ca=hola|adéu|gràcies|si us plau|ho sento|sí|no|bon dia|bona nit|bo/bé|amic|amor|avui|demà|com estàs|on|casa|aigua|jo|tu",
            "cs=ahoj|na shledanou|děkuji/díky|prosím|promiň|ano|ne|dobré ráno|dobrou noc|dobrý|přítel|láska|dnes|zítra|jak se máš|kde|domov/doma|voda|já|ty",
            "cy=helo|hwyl fawr|diolch|os gwelwch yn dda|mae'n ddrwg gen i|ie|na|bore da|nos da|da|ffrind|cariad|heddiw|yfory|sut wyt ti|ble|cartref|dŵr|fi|ti",
            "da=hej|farvel|tak|venligst|undskyld|ja|nej|godmorgen|godnat|god|ven|kærlighed|i dag|i morgen|hvordan har du det|hvor|hjem|vand|jeg|du",
            "de=hallo|auf wiedersehen/tschüss|danke|bitte|entschuldigung|ja|nein|guten morgen|gute nacht|gut|freund|liebe|heute|morgen|wie geht es dir/wie geht's|wo|zuhause/haus|wasser|ich|du",
            "el=γεια σου/γεια|αντίο|ευχαριστώ|παρακαλώ|συγγνώμη|ναι|όχι|καλημέρα|καληνύχτα|καλό/καλός|φίλος|αγάπη|σήμερα|αύριο|τι κάνεις|πού|σπίτι|νερό|εγώ|εσύ",
            "eo=saluton|ĝis revido|dankon|bonvolu|pardonu|jes|ne|bonan matenon|bonan nokton|bona|amiko|amo|hodiaŭ|morgaŭ|kiel vi fartas|kie|hejmo|akvo|mi|vi",
            "es=hola|adiós|gracias|por favor|lo siento/perdón|sí|no|buenos días|buenas noches|bueno/bien|amigo|amor|hoy|mañana|cómo estás|dónde|casa|agua|yo|tú",
            "et=tere|head aega|aitäh/tänan|palun|vabandust|jah|ei|tere hommikust|head ööd|hea|sõber|armastus|täna|homme|kuidas läheb|kus|kodu|vesi|mina/ma|sina/sa",
            "fa=سلام|خداحافظ|ممنون/مرسی|لطفا|ببخشید|بله|نه|صبح بخیر|شب بخیر|خوب|دوست|عشق|امروز|فردا|حالت چطوره|کجا|خانه|آب|من|تو",
            "fi=hei|näkemiin|kiitos|ole hyvä|anteeksi|kyllä|ei|hyvää huomenta|hyvää yötä|hyvä|ystävä|rakkaus|tänään|huomenna|mitä kuuluu|missä|koti|vesi|minä|sinä",
            "fr=salut|au revoir|merci|s'il vous plaît/s'il te plaît|désolé/pardon|oui|non|bonjour|bonne nuit|bon/bien|ami/amie|amour|aujourd'hui|demain|comment ça va/ça va|où|maison|eau|je/moi|tu/vous",
            "ga=dia duit|slán|go raibh maith agat|le do thoil|tá brón orm|tá|níl|maidin mhaith|oíche mhaith|maith|cara|grá|inniu|amárach|conas atá tú|cá|baile|uisce|mé|tú",
            "gl=ola|adeus|grazas|por favor|síntoo|si|non|bos días|boas noites|bo/ben|amigo|amor|hoxe|mañá|como estás|onde|casa|auga|eu|ti",
            "gu=નમસ્તે|આવજો|આભાર|કૃપા કરીને|માફ કરશો|હા|ના|સુપ્રભાત|શુભ રાત્રિ|સારું|મિત્ર|પ્રેમ|આજે|કાલે|કેમ છો|ક્યાં|ઘર|પાણી|હું|તું/તમે",
            "he=שלום|להתראות|תודה|בבקשה|סליחה|כן|לא|בוקר טוב|לילה טוב|טוב|חבר|אהבה|היום|מחר|מה שלומך|איפה|בית|מים|אני|אתה/את",
            "hi=नमस्ते|अलविदा|धन्यवाद/शुक्रिया|कृपया|माफ़ कीजिए/सॉरी|हाँ|नहीं|सुप्रभात|शुभ रात्रि|अच्छा|दोस्त/मित्र|प्यार|आज|कल|आप कैसे हैं|कहाँ|घर|पानी|मैं|तुम/आप",
            "hr=bok/zdravo|doviđenja|hvala|molim|oprosti/žao mi je|da|ne|dobro jutro|laku noć|dobar|prijatelj|ljubav|danas|sutra|kako si|gdje|dom/kuća|voda|ja|ti",
            "ht=alo|orevwa|mèsi|tanpri|padon|wi|non|bonjou|bòn nwit|bon|zanmi|lanmou|jodi a|demen|kijan ou ye|kote|lakay|dlo|mwen|ou",
            "hu=szia/helló|viszontlátásra|köszönöm/köszi|kérem/kérlek|sajnálom/bocsánat|igen|nem|jó reggelt|jó éjszakát|jó|barát|szerelem/szeretet|ma|holnap|hogy vagy|hol|otthon/ház|víz|én|te",
            "id=halo|selamat tinggal|terima kasih|tolong/silakan|maaf|ya|tidak|selamat pagi|selamat malam|baik/bagus|teman|cinta|hari ini|besok|apa kabar|di mana|rumah|air|saya/aku|kamu/anda",
            "is=halló/hæ|bless|takk|vinsamlegast|fyrirgefðu|já|nei|góðan daginn|góða nótt|góður/gott|vinur|ást|í dag|á morgun|hvað segirðu|hvar|heima/heim|vatn|ég|þú",
            "it=ciao|arrivederci|grazie|per favore|scusa/mi dispiace|sì|no|buongiorno|buonanotte|buono/bene|amico|amore|oggi|domani|come stai|dove|casa|acqua|io|tu",
            "ja=こんにちは|さようなら|ありがとう|お願いします/ください|ごめんなさい/すみません|はい|いいえ|おはようございます/おはよう|おやすみなさい/おやすみ|良い/いい|友達|愛|今日|明日|お元気ですか/元気ですか|どこ|家|水|私|あなた",
            "ka=გამარჯობა|ნახვამდის|მადლობა|გთხოვთ|ბოდიში|კი/დიახ|არა|დილა მშვიდობისა|ღამე მშვიდობისა|კარგი|მეგობარი|სიყვარული|დღეს|ხვალ|როგორ ხარ|სად|სახლი|წყალი|მე|შენ",
            "kn=ನಮಸ್ಕಾರ|ವಿದಾಯ|ಧನ್ಯವಾದ|ದಯವಿಟ್ಟು|ಕ್ಷಮಿಸಿ|ಹೌದು|ಇಲ್ಲ|ಶುಭೋದಯ|ಶುಭ ರಾತ್ರಿ|ಒಳ್ಳೆಯ|ಸ್ನೇಹಿತ|ಪ್ರೀತಿ|ಇಂದು|ನಾಳೆ|ಹೇಗಿದ್ದೀರಿ|ಎಲ್ಲಿ|ಮನೆ|ನೀರು|ನಾನು|ನೀನು",
            "ko=안녕하세요/안녕|안녕히 가세요|감사합니다/고마워|부탁합니다/제발|죄송합니다/미안해|네/예|아니요|좋은 아침|잘 자|좋은|친구|사랑|오늘|내일|어떻게 지내세요|어디|집|물|나/저|너/당신",
            "lt=labas|viso gero|ačiū|prašau|atsiprašau|taip|ne|labas rytas|labanakt|geras|draugas|meilė|šiandien|rytoj|kaip sekasi|kur|namai|vanduo|aš|tu",
            "lv=sveiki/čau|uz redzēšanos|paldies|lūdzu|piedod/atvainojiet|jā|nē|labrīt|ar labu nakti|labs|draugs|mīlestība|šodien|rīt|kā iet|kur|mājas|ūdens|es|tu",
            "mk=здраво|довидување|благодарам|те молам/ве молам|извини|да|не|добро утро|добра ноќ|добар|пријател|љубов|денес|утре|како си|каде|дом/дома|вода|јас|ти",
            "mr=नमस्कार|निरोप|धन्यवाद|कृपया|माफ करा|होय|नाही|सुप्रभात|शुभ रात्री|चांगले/चांगला|मित्र|प्रेम|आज|उद्या|कसे आहात|कुठे|घर|पाणी|मी|तू/तुम्ही",
            "ms=helo/hai|selamat tinggal|terima kasih|tolong/sila|maaf|ya|tidak|selamat pagi|selamat malam|baik/bagus|kawan|cinta|hari ini|esok|apa khabar|di mana|rumah|air|saya/aku|awak/anda",
            "mt=ħello|saħħa|grazzi|jekk jogħġbok|skużani|iva|le|bonġu|il-lejl it-tajjeb|tajjeb|ħabib|imħabba|illum|għada|kif int|fejn|dar|ilma|jien|int",
            "nl=hallo/hoi|tot ziens/doei|dank je/bedankt|alsjeblieft/alstublieft|sorry|ja|nee|goedemorgen|welterusten/goedenacht|goed|vriend|liefde|vandaag|morgen|hoe gaat het|waar|thuis/huis|water|ik|jij/u",
            "no=hei|ha det|takk|vær så snill|beklager/unnskyld|ja|nei|god morgen|god natt|bra/god|venn|kjærlighet|i dag|i morgen|hvordan har du det|hvor|hjem|vann|jeg|du",
            "pl=cześć|do widzenia|dziękuję/dzięki|proszę|przepraszam|tak|nie|dzień dobry|dobranoc|dobry|przyjaciel|miłość|dzisiaj/dziś|jutro|jak się masz|gdzie|dom|woda|ja|ty",
            "pt=olá/oi|adeus/tchau|obrigado/obrigada|por favor|desculpe/desculpa|sim|não|bom dia|boa noite|bom|amigo|amor|hoje|amanhã|como vai/como está|onde|casa|água|eu|você/tu",
            "ro=salut/bună|la revedere|mulțumesc/mersi|te rog/vă rog|îmi pare rău/scuze|da|nu|bună dimineața|noapte bună|bun/bine|prieten|dragoste|astăzi/azi|mâine|ce faci|unde|acasă/casă|apă|eu|tu",
            "ru=привет/здравствуйте|до свидания/пока|спасибо|пожалуйста|извините/извини|да|нет|доброе утро|спокойной ночи|хорошо/хороший|друг|любовь|сегодня|завтра|как дела|где|дом|вода|я|ты/вы",
            "sk=ahoj|dovidenia|ďakujem|prosím|prepáč/prepáčte|áno|nie|dobré ráno|dobrú noc|dobrý|priateľ|láska|dnes|zajtra|ako sa máš|kde|domov/doma|voda|ja|ty",
            "sl=živjo/zdravo|nasvidenje|hvala|prosim|oprosti|da|ne|dobro jutro|lahko noč|dober|prijatelj|ljubezen|danes|jutri|kako si|kje|dom/doma|voda|jaz|ti",
            "sq=përshëndetje/tungjatjeta|mirupafshim|faleminderit|të lutem|më fal/më vjen keq|po|jo|mirëmëngjes|natën e mirë|mirë|mik/shok|dashuri|sot|nesër|si je|ku|shtëpi|ujë|unë|ti",
            "sv=hej|hej då/adjö|tack|snälla|förlåt/ursäkta|ja|nej|god morgon|god natt|bra/god|vän|kärlek|idag/i dag|imorgon/i morgon|hur mår du|var|hem|vatten|jag|du",
            "sw=habari/hujambo|kwaheri|asante|tafadhali|samahani|ndiyo|hapana|habari za asubuhi|usiku mwema|nzuri|rafiki|upendo|leo|kesho|habari yako|wapi|nyumbani/nyumba|maji|mimi|wewe",
            "ta=வணக்கம்|போய் வருகிறேன்|நன்றி|தயவுசெய்து|மன்னிக்கவும்|ஆம்|இல்லை|காலை வணக்கம்|இனிய இரவு|நல்ல|நண்பர்/நண்பன்|அன்பு/காதல்|இன்று|நாளை|எப்படி இருக்கிறீர்கள்|எங்கே|வீடு|தண்ணீர்|நான்|நீ/நீங்கள்",
            "te=నమస్కారం|వీడ్కోలు|ధన్యవాదాలు|దయచేసి|క్షమించండి|అవును|కాదు|శుభోదయం|శుభ రాత్రి|మంచి|స్నేహితుడు|ప్రేమ|ఈరోజు|రేపు|ఎలా ఉన్నారు|ఎక్కడ|ఇల్లు|నీళ్ళు/నీరు|నేను|నువ్వు/మీరు",
            "th=สวัสดี|ลาก่อน|ขอบคุณ|กรุณา|ขอโทษ|ใช่|ไม่|อรุณสวัสดิ์|ราตรีสวัสดิ์|ดี|เพื่อน|รัก|วันนี้|พรุ่งนี้|สบายดีไหม|ที่ไหน|บ้าน|น้ำ|ฉัน/ผม|คุณ",
            "tl=kumusta/hello|paalam|salamat|pakiusap|pasensya/patawad|oo|hindi|magandang umaga|magandang gabi|mabuti/maganda|kaibigan|pag-ibig|ngayon|bukas|kumusta ka|saan|bahay|tubig|ako|ikaw/ka",
            "tr=merhaba|hoşça kal/güle güle|teşekkürler/teşekkür ederim/sağ ol|lütfen|özür dilerim/pardon|evet|hayır|günaydın|iyi geceler|iyi|arkadaş|aşk/sevgi|bugün|yarın|nasılsın|nerede|ev|su|ben|sen",
            "uk=привіт/вітаю|до побачення|дякую|будь ласка|вибачте/вибач|так|ні|доброго ранку|на добраніч|добре/добрий|друг|кохання/любов|сьогодні|завтра|як справи|де|дім/додому|вода|я|ти/ви",
            "ur=السلام علیکم/ہیلو|خدا حافظ|شکریہ|براہ کرم|معاف کیجیے|ہاں|نہیں|صبح بخیر|شب بخیر|اچھا|دوست|محبت/پیار|آج|کل|آپ کیسے ہیں|کہاں|گھر|پانی|میں|تم/آپ",
            "vi=xin chào/chào|tạm biệt|cảm ơn|làm ơn/vui lòng|xin lỗi|vâng/có|không|chào buổi sáng|chúc ngủ ngon|tốt|bạn|tình yêu/yêu|hôm nay|ngày mai|bạn khỏe không|ở đâu/đâu|nhà|nước|tôi|bạn",
            "zh=你好|再见/再見|谢谢/謝謝|请/請|对不起/對不起|是|不|早上好/早安|晚安|好|朋友|爱/愛|今天|明天|你好吗/你好嗎|哪里/哪裡/哪儿|家|水|我|你",
        };
        for (String line : lines) LISTS.put(line.substring(0, 2), line.substring(3));
    }

    private WordLists() {
    }

    /** The list of a downloaded model, or English's built-in one; null when not downloaded. */
    static String installed(String language) throws IOException {
        if (TranslateLanguage.ENGLISH.equals(language)) return LISTS.get(language);
        File file = modelFile(language);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public static File modelFile(String language) {
        File dir = new File(ActivityThread.currentApplication().getFilesDir(), "mlkit/translate");
        dir.mkdirs();
        return new File(dir, language);
    }

    private static final class Entry {
        final String form;
        final int index;

        Entry(String form, int index) {
            this.form = form;
            this.index = index;
        }
    }

    /** Every form of the list, longest first, so a phrase wins over a word it starts with. */
    private static List<Entry> entries(String list) {
        List<Entry> entries = new ArrayList<>();
        String[] items = list.split("\\|");
        for (int i = 0; i < items.length; i++) {
            for (String form : items[i].split("/")) entries.add(new Entry(Normalizer.normalize(form, Normalizer.Form.NFC), i));
        }
        entries.sort(Comparator.comparingInt((Entry e) -> -e.form.length()));
        return entries;
    }

    private static boolean wordChar(char c) {
        int type = Character.getType(c);
        return Character.isLetterOrDigit(c) || c == '\'' || type == Character.NON_SPACING_MARK
            || type == Character.COMBINING_SPACING_MARK;
    }

    /** Chinese, Japanese and Thai don't put spaces between words. */
    private static boolean spaced(String language) {
        return !language.equals("zh") && !language.equals("ja") && !language.equals("th");
    }

    /**
     * Walks the text and replaces each form of the source list, at word bounds where the
     * language has them, by the target list's entry (or counts the matched characters when
     * target is null). Returns the new text, or the count as a string.
     */
    private static String scan(String text, String language, String list, String[] target) {
        List<Entry> entries = entries(list);
        boolean spaced = spaced(language);
        StringBuilder out = new StringBuilder();
        int matched = 0;
        int i = 0;
        while (i < text.length()) {
            Entry hit = null;
            if (!spaced || i == 0 || !wordChar(text.charAt(i - 1))) {
                for (Entry e : entries) {
                    int end = i + e.form.length();
                    if (text.regionMatches(true, i, e.form, 0, e.form.length())
                        && (!spaced || end == text.length() || !wordChar(text.charAt(end)))) {
                        hit = e;
                        break;
                    }
                }
            }
            if (hit == null) {
                out.append(text.charAt(i++));
                continue;
            }
            matched += hit.form.length();
            if (target != null) {
                String word = target[hit.index].split("/")[0];
                // A capital at the start of the source word carries over.
                if (Character.isUpperCase(text.charAt(i)) && !word.isEmpty()) {
                    word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
                }
                out.append(word);
            }
            i += hit.form.length();
        }
        return target != null ? out.toString() : Integer.toString(matched);
    }

    static String translate(String text, String from, String fromList, String to, String toList) {
        String normal = Normalizer.normalize(text, Normalizer.Form.NFC);
        if (from.equals(to)) return normal;
        return scan(normal, from, fromList, toList.split("\\|"));
    }

    private static UnicodeScript script(String list) {
        for (int i = 0; i < list.length(); i++) {
            if (Character.isLetter(list.charAt(i))) return UnicodeScript.of(list.charAt(i));
        }
        return UnicodeScript.UNKNOWN;
    }

    /**
     * The language of the text: the script its letters are mostly written in, then among the
     * languages written in that script the one whose list matches most of the text; "und" when
     * no list matches and the script is shared by several languages.
     */
    public static String identify(String text) {
        String normal = Normalizer.normalize(text, Normalizer.Form.NFC);
        Map<UnicodeScript, Integer> letters = new LinkedHashMap<>();
        for (int i = 0; i < normal.length(); i++) {
            char c = normal.charAt(i);
            if (!Character.isLetter(c)) continue;
            UnicodeScript s = UnicodeScript.of(c);
            // Kana next to Han marks Japanese.
            if (s == UnicodeScript.HIRAGANA || s == UnicodeScript.KATAKANA) s = UnicodeScript.HAN;
            letters.merge(s, 1, Integer::sum);
        }
        UnicodeScript main = null;
        for (Map.Entry<UnicodeScript, Integer> e : letters.entrySet()) {
            if (main == null || e.getValue() > letters.get(main)) main = e.getKey();
        }
        if (main == null) return "und";
        if (main == UnicodeScript.HAN) {
            for (int i = 0; i < normal.length(); i++) {
                UnicodeScript s = UnicodeScript.of(normal.charAt(i));
                if (s == UnicodeScript.HIRAGANA || s == UnicodeScript.KATAKANA) return "ja";
            }
            return "zh";
        }
        List<String> candidates = new ArrayList<>();
        for (Map.Entry<String, String> e : LISTS.entrySet()) {
            if (script(e.getValue()) == main) candidates.add(e.getKey());
        }
        if (candidates.size() == 1) return candidates.get(0);
        String best = "und";
        int bestScore = 0;
        for (String language : candidates) {
            int score = Integer.parseInt(scan(normal, language, LISTS.get(language), null));
            if (score > bestScore) {
                best = language;
                bestScore = score;
            }
        }
        return best;
    }
}
