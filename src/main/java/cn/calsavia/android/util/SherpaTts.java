/*
 * Wraps a sherpa-onnx offline text-to-speech engine that loads a Matcha acoustic model, vocoder,
 * lexicon, tokens and jieba dictionaries from one model directory, and turns Chinese text into
 * either a WAV file or immediate playback. load builds the engine config and caches the engine;
 * synthesize and play call it lazily, so callers need not call load first, and release frees the
 * native engine so a later call loads it again. Before generation, text goes through
 * normalizeText: fixed English-to-Chinese word replacements, then letter-by-letter spelling of any
 * remaining Latin letters, then Arabic numbers read as Chinese numerals. load, synthesize, play
 * and release are synchronized on the instance, so loading, generation, playback and release never
 * overlap on one object. The static checks isInstalled and modelExists let callers test the files
 * before constructing.
 */
package cn.calsavia.android.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsMatchaModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 离线 TTS 封装（sherpa-onnx + MatchaTTS 模型）。
 *
 * 模型放在 APP 私有目录 /files/sherpa_models/matcha/。
 */
public class SherpaTts {

    private static final String TAG = "SherpaTts";

    /** 模型 zip 包下载地址 */
    public static final String MODEL_BASE_URL =
            "https://models-download.example/tts_models/matcha.zip";

    /** 音色列表 */
    public static final String[] SPEAKERS = new String[]{"晓雅"};

    /** 当前模型文件名 */
    public static final String MODEL_FILE = "model.onnx";

    /** 模型文件需超过的最小体积（60 MB） */
    public static final long MODEL_SIZE_MIN = 60L * 1024 * 1024;

    /** 模型子目录校验文件清单 */
    public static final String[] MODEL_FILES = new String[]{
            MODEL_FILE,
            "vocoder.onnx",
            "lexicon.txt",
            "tokens.txt",
            "dict/jieba.dict.utf8",
            "dict/idf.utf8",
            "dict/hmm_model.utf8",
            "dict/stop_words.utf8",
            "dict/user.dict.utf8",
            "dict/pos_dict/char_state_tab.utf8",
            "dict/pos_dict/prob_emit.utf8",
            "dict/pos_dict/prob_trans.utf8",
            "dict/pos_dict/prob_start.utf8",
    };

    /**
     * Fixed at construction; load, appendIfExists and the legacy-directory cleanup all resolve
     * file names against this directory.
     */
    private final File modelDir;
    /**
     * Null until load succeeds and again after release or a failed load; it is non-null whenever
     * loaded is true.
     */
    private OfflineTts tts;
    /**
     * Recorded at load and only logged; synthesis and playback use the rate carried on each
     * generated clip instead.
     */
    private int sampleRate;
    /**
     * Set only by a successful load and cleared by release or a failed load; synthesize and play
     * check it to decide whether to load lazily.
     */
    private boolean loaded;

    /**
     * Applies the same checks as modelExists, but to the fixed subdirectory sherpa_models/matcha
     * under the app's private files directory, and turns any throwable, such as a null context,
     * into false.
     */
    public static boolean isInstalled(Context ctx) {
        try {
            File dir = new File(ctx.getFilesDir(), "sherpa_models/matcha");
            File modelFile = new File(dir, MODEL_FILE);
            // The model must be strictly larger than 60 MB (62,914,560 bytes), so a truncated or
            // partly downloaded file counts as not installed.
            if (!modelFile.exists() || modelFile.length() <= MODEL_SIZE_MIN) return false;
            if (!new File(dir, "vocoder.onnx").exists()) return false;
            if (!new File(dir, "tokens.txt").exists()) return false;
            if (!new File(dir, "lexicon.txt").exists()) return false;
            if (!new File(dir, "dict/jieba.dict.utf8").exists()) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public SherpaTts(File modelDir) {
        this.modelDir = modelDir;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public File getModelDir() {
        return modelDir;
    }

    /** 模型是否已就绪（模型文件齐全） */
    public static boolean modelExists(File modelDir) {
        // Only the model file, vocoder, tokens, lexicon and the main jieba dictionary are checked;
        // a null directory counts as not ready instead of throwing.
        if (modelDir == null) return false;
        File m = new File(modelDir, MODEL_FILE);
        if (!m.exists() || m.length() <= MODEL_SIZE_MIN) return false;
        if (!new File(modelDir, "vocoder.onnx").exists())      return false;
        if (!new File(modelDir, "tokens.txt").exists())        return false;
        if (!new File(modelDir, "lexicon.txt").exists())       return false;
        if (!new File(modelDir, "dict/jieba.dict.utf8").exists()) return false;
        return true;
    }

    /** 递归删除目录 */
    private static boolean deleteRecursively(File f) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; the walk stops at the first failure and reports false, leaving the rest in
        // place.
        if (f == null) return true;
        // listFiles returns null for a plain file, so a file skips the loop and is deleted
        // directly.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                if (!deleteRecursively(kid)) return false;
            }
        }
        return f.delete();
    }

    /**
     * Sums file lengths recursively; only used to log how much space the legacy directory freed.
     */
    private static long dirSize(File d) {
        long total = 0;
        File[] kids = d.listFiles();
        // A path that is not a readable directory contributes 0.
        if (kids == null) return 0;
        for (File k : kids) total += k.isDirectory() ? dirSize(k) : k.length();
        return total;
    }

    /**
     * Returns at once when an engine is already cached, so repeated calls are cheap; on any
     * throwable it resets loaded and tts so the next call tries again from scratch.
     */
    public synchronized boolean load() {
        if (loaded && tts != null) return true;
        try {
            // 清掉旧 melo 模型目录（不阻断主流程）
            File oldMelo = new File(modelDir.getParentFile(), "melo");
            if (oldMelo.exists()) {
                long sz = dirSize(oldMelo);
                if (deleteRecursively(oldMelo))
                    Log.i(TAG, "removed legacy melo model dir (" + (sz / 1024 / 1024) + "MB)");
            }

            File model  = new File(modelDir, MODEL_FILE);
            File tokens = new File(modelDir, "tokens.txt");
            File lex    = new File(modelDir, "lexicon.txt");
            // Only the acoustic model, tokens and lexicon are required here; the vocoder and
            // dictionary directory are optional and fall back to empty strings below.
            if (!model.exists() || !tokens.exists() || !lex.exists()) {
                Log.e(TAG, "model files missing: " + modelDir);
                return false;
            }

            // MatchaTTS 模型配置
            OfflineTtsMatchaModelConfig matcha = new OfflineTtsMatchaModelConfig();
            matcha.acousticModel = model.getAbsolutePath();
            File vocoder = new File(modelDir, "vocoder.onnx");
            // An empty string leaves the vocoder path unset in the engine config instead of
            // pointing at a missing file.
            matcha.vocoder = vocoder.exists() ? vocoder.getAbsolutePath() : "";
            matcha.lexicon = lex.getAbsolutePath();
            matcha.tokens = tokens.getAbsolutePath();
            // dataDir 留空
            matcha.dataDir = "";
            // jieba 词典目录结构：modelDir/dict/jieba.dict.utf8 + modelDir/dict/pos_dict/...
            java.io.File jiebaDir = new java.io.File(modelDir, "dict");
            // The dictionary directory is expected to contain jieba.dict.utf8 and a pos_dict
            // subdirectory, matching the layout checked by modelExists.
            matcha.dictDir = jiebaDir.exists() ? jiebaDir.getAbsolutePath() : "";

            OfflineTtsModelConfig modelCfg = new OfflineTtsModelConfig();
            modelCfg.matcha = matcha;
            // Inference runs on the CPU with four threads.
            modelCfg.numThreads = 4;
            modelCfg.debug = false;
            modelCfg.provider = "cpu";

            OfflineTtsConfig cfg = new OfflineTtsConfig();
            cfg.model = modelCfg;
            cfg.ruleFsts = "";
            cfg.ruleFars = "";
            // Sets the engine's per-batch sentence limit to one.
            cfg.maxNumSentences = 1;

            // All model paths set above are absolute file-system paths; the first constructor
            // argument is passed as null.
            tts = new OfflineTts(null, cfg);
            // Read once here for the load log; each GeneratedAudio still carries its own rate.
            sampleRate = tts.sampleRate();
            loaded = true;
            Log.i(TAG, "loaded, sampleRate=" + sampleRate + ", speakers=" + tts.numSpeakers());
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "load failed", t);
            loaded = false;
            tts = null;
            return false;
        }
    }

    /**
     * Adds the absolute path of the named file in modelDir only if it exists, putting a comma
     * before it unless the builder is still empty, so the result is a comma-separated list with no
     * leading or trailing separator.
     */
    private void appendIfExists(StringBuilder sb, String fileName) {
        File f = new File(modelDir, fileName);
        if (f.exists()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(f.getAbsolutePath());
        }
    }

    /**
     * Builds a comma-separated path list from whichever of the four rule files exist; returns an
     * empty string when none exist.
     */
    private String buildRuleFsts() {
        StringBuilder sb = new StringBuilder();
        appendIfExists(sb, "date.fst");
        appendIfExists(sb, "number.fst");
        appendIfExists(sb, "phone.fst");
        appendIfExists(sb, "new_heteronym.fst");
        return sb.toString();
    }

    // ─────────────────────────────────────────────────────────────────────
    // 文本预处理 —— 把常见英文词汇替换为合理中文读法
    // ─────────────────────────────────────────────────────────────────────
    private static final java.util.Map<String,String> ENG_MAP;
    static {
        // A LinkedHashMap keeps insertion order, which normalizeText relies on: it replaces keys
        // in exactly this order, so "APPLE" is rewritten before "APP" can split it, and "OpenAI"
        // before "AI". Matching is literal and case-sensitive, so "Wifi" matches no key and is
        // spelled out letter by letter later.
        java.util.Map<String,String> m = new java.util.LinkedHashMap<String,String>();
        // 科技 / 网络 —— 按顺序替换，包含短词的长词须放在该短词之前，否则会被先替换掉
        m.put("Wi-Fi",        "无线网络");
        m.put("WIFI",         "无线网络");
        m.put("WiFi",         "无线网络");
        m.put("AWS",          "亚马逊云服务");
        m.put("OpenAI",       "开放人工智能");
        m.put("EMAIL",        "电子邮件");
        m.put("AI",           "人工智能");
        m.put("CPU",          "中央处理器");
        m.put("GPU",          "图形处理器");
        m.put("CEO",          "首席执行官");
        m.put("CTO",          "首席技术官");
        m.put("CFO",          "首席财务官");
        m.put("APPLE",        "苹果");
        m.put("APP",          "应用");
        m.put("PC",           "个人电脑");
        m.put("IT",           "信息技术");
        m.put("OK",           "好的");
        m.put("NBA",          "美国职业篮球联赛");
        m.put("GDP",          "国内生产总值");
        m.put("IP",           "知识产权");
        m.put("KPI",          "关键绩效指标");
        m.put("TTS",          "语音合成");
        // 品牌 / 设备
        m.put("Kindle",       "金读");
        m.put("iPad",         "平板电脑");
        m.put("iPhone",       "苹果手机");
        m.put("Mac",          "苹果电脑");
        m.put("Android",      "安卓");
        m.put("Windows",      "视窗系统");
        // 平台
        m.put("YouTube",      "视频网站");
        m.put("Facebook",     "脸书");
        m.put("Twitter",      "推特");
        m.put("Google",       "谷歌");
        m.put("Amazon",       "亚马逊");
        // 常见英文词
        m.put("3G",           "三季");
        m.put("4G",           "四季");
        m.put("5G",           "五季");
        m.put("Email",        "电子邮件");
        m.put("HTML",         "网页");
        // 大写品牌名
        m.put("GOOGLE",       "谷歌");
        m.put("AMAZON",       "亚马逊");
        m.put("MICROSOFT",    "微软");
        m.put("Tokyo",        "东京");
        m.put("Japan",        "日本");
        m.put("China",        "中国");
        m.put("America",      "美国");
        m.put("London",       "伦敦");
        m.put("Paris",        "巴黎");
        m.put("New York",     "纽约");
        m.put("Los Angeles",  "洛杉矶");
        m.put("Silicon Valley","硅谷");
        m.put("SaaS",         "软件即服务");
        m.put("API",          "应用程序接口");
        m.put("BOLDEN",       "博尔登");
        m.put("NVIDIA",       "英伟达");
        m.put("Intel",        "英特尔");
        m.put("Qualcomm",     "高通");
        m.put("Huawei",       "华为");
        m.put("Xiaomi",       "小米");
        m.put("Tencent",      "腾讯");
        m.put("Alibaba",      "阿里巴巴");
        m.put("BYD",          "比亚迪");
        m.put("Tesla",        "特斯拉");
        m.put("SpaceX",       "太空探索");
        m.put("ChatGPT",      "聊天机器人");
        m.put("DeepSeek",     "深度求索");
        // AR / VR
        m.put("Metaverse",    "元宇宙");
        m.put("VR",           "虚拟现实");
        m.put("AR",           "增强现实");
        m.put("MR",           "混合现实");
        m.put("IoT",          "物联网");
        m.put("B2C",          "商对客");
        m.put("B2B",          "商对商");
        m.put("O2O",          "线上线下融合");
        // Wrapped read-only so the shared static table cannot change after class initialization.
        ENG_MAP = java.util.Collections.unmodifiableMap(m);
    }

    /** 把文本里的英文/数字转换为中文读法 + 替换常见词汇 */
    private static String normalizeText(String s) {
        // Null and empty input are returned unchanged; synthesize and play then reject them.
        if (s == null || s.isEmpty()) return s;
        // 1) 先做 map 替换（品牌/翻译词汇）
        for (java.util.Map.Entry<String,String> e : ENG_MAP.entrySet()) {
            // Each key replaces every occurrence in the whole string before the next key is tried,
            // so a replacement's Chinese output can never match a later English key.
            s = s.replace(e.getKey(), e.getValue());
        }
        // 2) 逐字符扫：A-Z → 字母读音汉字（应对未被 map 的英文词）
        s = replaceLatinWords(s);
        // 3) 数字 + 百分号 + 年份
        s = replaceNumbers(s);
        return s;
    }

    // 字母读音汉字表（A-Z）—— 用于直接拼出英文读音，让模型按汉语发音读
    private static final String[] ALPHA_CN = new String[]{
            "诶", "比", "西", "迪", "伊", "艾弗", "吉",
            "艾尺", "爱", "杰", "开", "艾勒", "艾姆",
            "恩", "欧", "匹", "吉优", "艾尔", "艾斯",
            "提", "优", "维", "达不溜", "艾克斯", "歪", "贼",
    };

    /** 连续英文字母段 → 字母读音汉字 */
    private static String replaceLatinWords(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 24);
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                int j = i;
                while (j < n) {
                    char cc = s.charAt(j);
                    if ((cc >= 'A' && cc <= 'Z') || (cc >= 'a' && cc <= 'z')) j++;
                    else break;
                }
                String word = s.substring(i, j);
                for (int k = 0; k < word.length(); k++) {
                    char c2 = word.charAt(k);
                    char up = (c2 >= 'a' && c2 <= 'z') ? (char)(c2 - 'a' + 'A') : c2;
                    sb.append(ALPHA_CN[up - 'A']);
                }
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** 阿拉伯数字 → 中文数字汉字。处理百分号、年份（4 位 + 「年」）、一般数字 */
    private static String replaceNumbers(String s) {
        // Each run of digits and dots is converted as one number. Spaces and full-width spaces
        // after it are looked past to find a following '%' or '年'; with '%' those spaces are
        // consumed, otherwise they are kept. For "50 %" the output is 百分之五十; for "2024年" the year
        // flag makes each digit read singly, giving 二零二四年.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                int j = i;
                boolean hasDot = false;
                while (j < n) {
                    char cc = s.charAt(j);
                    // Dots are taken into the run wherever they appear, so "1.2.3" becomes one run
                    // and cnNumber reads only the first two parts.
                    if (Character.isDigit(cc)) j++;
                    else if (cc == '.') { hasDot = true; j++; }
                    else break;
                }
                String numStr = s.substring(i, j);
                // 跳过数字与中文之间可能存在的空格
                int k = j;
                while (k < n && (s.charAt(k) == ' ' || s.charAt(k) == '　')) k++;
                // 百分号 → 「百分之N」
                if (k < n && s.charAt(k) == '%') {
                    sb.append("百分之").append(cnNumber(numStr, false));
                    i = k + 1;
                } else {
                    // 是否年份语义 —— 4 位整数 + 紧跟「年」字
                    boolean isYear = !hasDot && numStr.length() == 4
                            && k < n && s.charAt(k) == '年';
                    sb.append(cnNumber(numStr, isYear));
                    i = j;
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The index of each character equals the digit value, so charAt(d) and charAt(c - '0') give
     * the Chinese digit.
     */
    private static final String CN_DIGITS = "零一二三四五六七八九";

    /** 阿拉伯数字 → 现代汉语读法。year 模式下逐字符转换，其他走读法规则 */
    private static String cnNumber(String numStr, boolean year) {
        // Decimals are read as integer part, 点, then each fractional digit singly, so "3.14"
        // becomes 三点一四. A trailing dot such as "1." splits into one part and is read as just the
        // integer.
        int dot = numStr.indexOf('.');
        if (dot >= 0) {
            // 含小数 —— 读作「N点M」形式（整数部分按读法规则，小数部分逐字符）
            String intPart = numStr.substring(0, dot);
            String[] parts = numStr.split("\\.");
            // 没有小数位（如句末的「1.」）时只读整数部分
            if (parts.length < 2) return cnInteger(intPart);
            String decPart = parts[1];
            StringBuilder digits = new StringBuilder(cnInteger(intPart));
            digits.append("点");
            for (int i = 0; i < decPart.length(); i++) {
                digits.append(CN_DIGITS.charAt(decPart.charAt(i) - '0'));
            }
            return digits.toString();
        }
        // Year mode reads digit by digit with no place units, so 1998 becomes 一九九八 rather than
        // 一千九百九十八.
        if (year) {
            StringBuilder sb = new StringBuilder(4);
            for (int i = 0; i < numStr.length(); i++) {
                sb.append(CN_DIGITS.charAt(numStr.charAt(i) - '0'));
            }
            return sb.toString();
        }
        return cnInteger(numStr);
    }

    /**
     * 整数 → 现代汉语读法（最大 9999 亿）。
     * 规则：
     *   - 4 位一段 + 单位「万」「亿」
     *   - 整段为零且之后还有非零段 → 补一个「零」(100000001 → 一亿零一)
     *   - 前面已有内容、本段千位为零 → 补「零」(10501 → 一万零五百零一)
     *   - 千位非零、百位零、本段另有非零 → 补「零」(1001 → 一千零一)
     *   - 百位非零、十位零、个位非零 → 补「零」(105 → 一百零五)
     *   - 最高位为十位且为 1 时读「十」(13 → 十三)
     */
    private static String cnInteger(String numStr) {
        // 去前导零
        int start = 0;
        while (start < numStr.length() - 1 && numStr.charAt(start) == '0') start++;
        // Leading zeros are stripped but the last character is always kept, so "000" becomes "0"
        // and reads as 零, and "007" reads as 七.
        String stripped = numStr.substring(start);
        if (stripped.equals("0")) return "零";
        long val;
        // A run too long for a long, more than 19 digits, is returned as the stripped digits
        // unchanged.
        try { val = Long.parseLong(stripped); } catch (Throwable t) { return stripped; }
        if (val == 0) return "零";
        final String[] unitNames = {"", "万", "亿"};  // 从低到高
        int[] segs = new int[3];   // 从低到高，每段 4 位
        int unitIdx = 0;
        long v = val;
        // Splits the value into up to three four-digit groups from the low end: 123456789 gives
        // segs 6789, 2345, 1 and unitIdx 3.
        while (v > 0 && unitIdx < 3) {
            segs[unitIdx] = (int)(v % 10000);   // 段内数，最低段
            v /= 10000;
            unitIdx++;
        }
        // 从高到低拼
        StringBuilder sb = new StringBuilder(16);
        // Groups are emitted from the highest down, each followed by 万 or 亿 unless it is the
        // lowest. Tracing 10501: segs are 501 and 1; the high group gives 一万, then the low group's
        // zero thousands digit adds 零, then 五百, then the zero tens digit between non-zero hundreds
        // and ones adds 零, then 一, giving 一万零五百零一.
        for (int i = unitIdx - 1; i >= 0; i--) {
            int seg = segs[i];
            if (seg == 0) {
                // 整段为零：如果之后还有非零段，输出「零」— 连续多段零只出一个
                if (sb.length() > 0 && i > 0) {
                    boolean hasFuture = false;
                    for (int j = i - 1; j >= 0; j--) {
                        if (segs[j] != 0) { hasFuture = true; break; }
                    }
                    if (hasFuture) sb.append("零");
                }
                continue;
            }
            int thousand = (seg / 1000) % 10;
            int hundred  = (seg / 100) % 10;
            int ten      = (seg / 10) % 10;
            int one      = seg % 10;
            // 前一段拼完后，若本段千位为零，补「零」（但若上一段尾部已有零则不重复）
            if (sb.length() > 0 && sb.charAt(sb.length()-1) != '零'
                    && sb.charAt(sb.length()-1) != '亿') {
                if (thousand == 0 && seg > 0) sb.append("零");
            }
            // 千
            if (thousand > 0) sb.append(CN_DIGITS.charAt(thousand)).append("千");
            // 百
            if (hundred > 0) sb.append(CN_DIGITS.charAt(hundred)).append("百");
            else if (thousand > 0 && (ten > 0 || one > 0)) {
                // 千位非零、百位零、本段另有非零 → 補「零」（「一千零一」形式）
                sb.append("零");
            }
            // 十
            if (ten > 0) {
                // Only a leading tens digit of 1 drops its 一, so 13 reads 十三 but 113 reads 一百一十三.
                if (ten == 1 && sb.length() == 0) sb.append("十");
                else sb.append(CN_DIGITS.charAt(ten)).append("十");
            } else if (hundred > 0 && one > 0) {
                // 百位非零、十位零、个位非零 → 補「零」
                sb.append("零");
            }
            // 个
            if (one > 0) sb.append(CN_DIGITS.charAt(one));
            // 单位（非最低段）
            if (i > 0) sb.append(unitNames[i]);
        }
        return sb.toString();
    }

    /** 是否含有 A-Z/a-z/0-9 字符 */
    private static boolean containsLatinOrDigit(String s) {
        // Checks only ASCII digits and letters; synthesize uses it to log the input and normalized
        // text when normalization still leaves such characters, for example a digit run too long
        // to parse.
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                return true;
        }
        return false;
    }

    /** 合成文本到 wav 文件；返回 wav 绝对路径；失败返回 null */
    public synchronized String synthesize(String text, int sid, float speed, File outWav) {
        // Empty or null text returns null before any loading is attempted.
        if (text == null || text.isEmpty()) return null;
        // Lazy loading: if the engine is not yet loaded, one load attempt is made, and failure
        // returns null.
        if (!loaded && !load()) return null;
        try {
            // 预处理 —— 把英文字母、数字转中文读法
            String cleaned = normalizeText(text);
            // normalizeText never shortens non-empty text to empty, so this mainly guards against
            // a null result.
            if (cleaned == null || cleaned.isEmpty()) return null;
            if (containsLatinOrDigit(cleaned)) {
                Log.i(TAG, "NORM_IN: " + text);
                Log.i(TAG, "NORM_OUT: " + cleaned);
            }
            // An out-of-range speaker id falls back to speaker 0 instead of failing, and speed is
            // clamped to 0.5–2.0, so 3.0 becomes 2.0 and 0.1 becomes 0.5.
            if (sid < 0 || sid >= tts.numSpeakers()) sid = 0;
            if (speed < 0.5f) speed = 0.5f;
            if (speed > 2.0f) speed = 2.0f;

            GeneratedAudio audio = tts.generate(cleaned, sid, speed);
            // A null result, missing sample array or zero samples is treated as failure and logged
            // with the original text.
            if (audio == null || audio.samples == null || audio.samples.length == 0) {
                Log.e(TAG, "empty audio for: " + text);
                return null;
            }
            // 尝试 SDK 自带保存；不保险则手写 wav
            boolean saved = audio.save(outWav.getAbsolutePath());
            // A file of 44 bytes or fewer holds at most a WAV header with no audio, so the samples
            // are then written again by writeWav at the clip's own sample rate.
            if (!saved || !outWav.exists() || outWav.length() <= 44) {
                saved = writeWav(outWav, audio.samples, audio.sampleRate);
            }
            // Returns the absolute path only when one of the two writes succeeded; any throwable
            // during normalization, generation or writing yields null.
            return saved ? outWav.getAbsolutePath() : null;
        } catch (Throwable t) {
            Log.e(TAG, "synthesize failed", t);
            return null;
        }
    }

    /** 直接 AudioTrack 播放，不落盘 */
    public synchronized boolean play(String text, int sid, float speed) {
        // Same input checks, lazy load and speaker and speed clamping as synthesize, but the audio
        // is played and nothing is written to disk.
        if (text == null || text.isEmpty()) return false;
        if (!loaded && !load()) return false;
        try {
            // 预处理 —— 把英文字母、数字转中文读法
            String cleaned = normalizeText(text);
            if (cleaned == null || cleaned.isEmpty()) return false;
            if (sid < 0 || sid >= tts.numSpeakers()) sid = 0;
            if (speed < 0.5f) speed = 0.5f;
            if (speed > 2.0f) speed = 2.0f;
            GeneratedAudio audio = tts.generate(cleaned, sid, speed);
            if (audio == null || audio.samples == null || audio.samples.length == 0)
                return false;
            // playSamples blocks until playback ends, so this call holds the instance lock for the
            // whole clip and other calls on this object wait.
            playSamples(audio.samples, audio.sampleRate);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "play failed", t);
            return false;
        }
    }

    private void playSamples(float[] samples, int sr) {
        // The track buffer is made large enough for the whole clip as 16-bit mono PCM, two bytes
        // per sample, unless the platform minimum is larger.
        int minBuf = AudioTrack.getMinBufferSize(sr,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sr,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuf, samples.length * 2), AudioTrack.MODE_STREAM);
        track.play();
        // 转 16-bit PCM
        byte[] pcm = new byte[8192];
        int off = 0;
        while (off < samples.length) {
            int chunk = Math.min(pcm.length / 2, samples.length - off);
            for (int i = 0; i < chunk; i++) {
                // Samples are clamped to -1..1 before scaling by 32767, so out-of-range values
                // saturate instead of wrapping when cast to short; 0.5 becomes 16383.
                float s = samples[off + i];
                if (s > 1f) s = 1f;
                else if (s < -1f) s = -1f;
                short v = (short)(s * 32767f);
                int k = i * 2;
                // Low byte first, matching the little-endian 16-bit PCM the track expects.
                pcm[k]   = (byte)(v & 0xff);
                pcm[k+1] = (byte)((v >> 8) & 0xff);
            }
            // In stream mode write blocks while the buffer is full, but the buffer is sized for
            // the whole clip.
            track.write(pcm, 0, chunk * 2);
            off += chunk;
        }
        // Stop comes once the written audio has played (a stopped track reports position 0). The
        // track is released every time, so each play creates a new AudioTrack.
        while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && track.getPlaybackHeadPosition() < samples.length) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt stops waiting early; the interrupted status is restored so the
                // caller can still see it, and the track is stopped and released below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        track.stop();
        track.release();
    }

    /**
     * Writes a standard 44-byte RIFF/WAVE header for mono 16-bit PCM, then the samples as
     * little-endian shorts, clamped like playSamples. For 16000 samples at 16000 Hz, dataLen is
     * 32000, the RIFF size field is 32036 and the byte rate is 32000.
     */
    private static boolean writeWav(File dst, float[] samples, int sr) {
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            int dataLen = samples.length * 2;
            byte[] hdr = new byte[44];
            ByteBuffer bb = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
            bb.put(0, (byte)'R'); bb.put(1, (byte)'I'); bb.put(2, (byte)'F'); bb.put(3, (byte)'F');
            // The RIFF size counts everything after its own eight bytes: the remaining 36 header
            // bytes plus the data.
            bb.putInt(4, 36 + dataLen);
            bb.put(8, (byte)'W'); bb.put(9, (byte)'A'); bb.put(10,(byte)'V'); bb.put(11,(byte)'E');
            bb.put(12,(byte)'f'); bb.put(13,(byte)'m'); bb.put(14,(byte)'t'); bb.put(15,(byte)' ');
            bb.putInt(16, 16);
            // Format code 1 is uncompressed PCM, followed by one channel.
            bb.putShort(20, (short)1);
            bb.putShort(22, (short)1);
            bb.putInt(24, sr);
            // Byte rate is sample rate times two bytes per mono sample, and block align is those
            // two bytes.
            bb.putInt(28, sr * 2);
            bb.putShort(32, (short)2);
            bb.putShort(34, (short)16);
            bb.put(36, (byte)'d'); bb.put(37, (byte)'a'); bb.put(38, (byte)'t'); bb.put(39, (byte)'a');
            bb.putInt(40, dataLen);
            fos.write(hdr);
            // The whole clip is converted into one array and written in a single call, so memory
            // use grows with clip length.
            byte[] pcmBuf = new byte[dataLen];
            ByteBuffer pb = ByteBuffer.wrap(pcmBuf).order(ByteOrder.LITTLE_ENDIAN);
            for (float s : samples) {
                if (s > 1f) s = 1f;
                else if (s < -1f) s = -1f;
                pb.putShort((short)(s * 32767f));
            }
            fos.write(pcmBuf);
            fos.flush();
            fos.close();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "writeWav failed", t);
            return false;
        }
    }

    /**
     * Frees the native engine and clears the cached state so the next synthesize or play loads it
     * again; a failure while freeing is ignored, and calling it when nothing is loaded changes
     * nothing.
     */
    public synchronized void release() {
        if (tts != null) {
            try { tts.free(); } catch (Throwable ignored) {}
            tts = null;
            loaded = false;
        }
    }
}
