/*
 * Prepares HTML for a WebView by injecting a viewport meta tag and a stylesheet that overrides the
 * page's typography and colors for light or dark mode. wrap picks the insertion point: before the
 * first closing head tag, as a new head placed before the first body tag, or by wrapping the
 * content in a full document. The two-argument wrap takes the accent from AppThemeManager.
 * isAppDoc decides which URLs get this treatment, and baseUrlOf derives a directory URL for
 * resolving relative resources.
 */
package cn.calsavia.android.util;

import android.text.TextUtils;

/**
 * 法律/帮助 H5 注入样式工具。
 * <p>
 * 向 HTML 的 &lt;head&gt; 注入 viewport 与 !important 覆写样式表,
 * 使正文字号/字体/行距/配色统一为原生阅读排版;链接色取全局主题色。
 */
public final class SubDocHtml {

    private SubDocHtml() {
    }

    /** 按指定深浅色、全局主题色注入样式。 */
    public static String wrap(String html, boolean dark) {
        return wrap(html, dark, AppThemeManager.getAccentColor());
    }

    /**
     * 显式深浅色+主题色版本:注入 viewport 与覆写样式表;
     * 已是完整文档时插入到 &lt;head&gt; 内(无 head 则补一个),否则包成完整文档。
     */
    public static String wrap(String html, boolean dark, int accent) {
        // A null input becomes an empty string, which yields a complete document with an empty
        // body.
        String safeHtml = html == null ? "" : html;
        String style = style(dark, accent);
        // Tags are detected on a lowercased copy, while the replacements use (?i) on the original,
        // so the page's own casing is kept.
        String lower = safeHtml.toLowerCase();

        if (lower.contains("<html")) {
            if (lower.contains("</head>")) {
                return safeHtml.replaceFirst("(?i)</head>", style + "</head>");
            }
            if (lower.contains("<body")) {
                // $1 puts the matched body tag back, so "<html><body class=x>hi" becomes
                // "<html><head>STYLE</head><body class=x>hi".
                return safeHtml.replaceFirst("(?i)(<body[^>]*>)", "<head>" + style + "</head>$1");
            }
            // With an html tag but no head or body, the entire input, html tag included, is nested
            // inside a new body.
            return "<html><head>" + style + "</head><body>" + safeHtml + "</body></html>";
        }

        return "<!DOCTYPE html><html><head>" + style + "</head><body>" + safeHtml + "</body></html>";
    }

    /** 原生阅读排版覆写样式表。关键声明带 !important 压过页面自带排版。 */
    private static String style(boolean dark, int accent) {
        // 主题色 → CSS #RRGGBB,仅用于浅色下的链接色
        String hex = "#" + String.format("%06X", accent & 0x00FFFFFF);
        // In dark mode the accent is ignored and links use a fixed color.
        String linkColor = dark ? "#8AB4F8" : hex;
        StringBuilder sb = new StringBuilder();
        // 视口宽度等于设备宽度,避免 WebView 用默认虚拟宽把页面放大
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">");
        sb.append("<style>");
        sb.append(dark ? "body{margin:0!important;padding:16px 16px 24px!important;max-width:none!important;background:#1E1E1E!important;}" :
                "body{margin:0!important;padding:16px 16px 24px!important;max-width:none!important;background:#FFFFFF!important;}");
        // Keeps the browser from automatically enlarging text, so the 15px sizes below hold.
        sb.append("html{-webkit-text-size-adjust:100%;}");
        sb.append("body{font-size:15px!important;line-height:1.8;word-break:break-word;");
        sb.append(dark ? "color:#E8EAED;background:#1E1E1E;" : "color:#1C2125;background:#FFFFFF;");
        sb.append("}");
        sb.append("body,p,div,li,td,th,span{font-family:-apple-system,'PingFang SC','Noto Sans CJK SC','Source Han Sans SC',Roboto,Helvetica,Arial,sans-serif!important;}");
        sb.append("p,li,td,th{font-size:15px!important;line-height:1.8!important;}");
        sb.append("h1,h2,h3,h4{font-size:17px!important;line-height:1.55;font-weight:600;margin:22px 0 10px;");
        sb.append(dark ? "color:#E8EAED;" : "color:#1C2125;");
        sb.append("}");
        // A heading at the top of its container loses its 22px top margin, so only the body
        // padding sets the gap above it.
        sb.append("h1:first-child,h2:first-child,h3:first-child,h4:first-child{margin-top:0;}");
        sb.append("p{margin:0 0 14px;}");
        sb.append("ul,ol{margin:0 0 14px;padding-left:22px;}li{margin-bottom:8px;}");
        // 链接色
        sb.append("a{color:").append(linkColor).append(";text-decoration:none;word-break:break-all;}");
        sb.append("img{max-width:100%;height:auto!important;border-radius:10px;display:block;margin:14px 0;}");
        sb.append("blockquote{margin:0 0 14px;padding:10px 14px;border-left:3px solid ");
        sb.append(dark ? "#35405A;background:#23282C;color:#C3C8CD;" : "#D3DDFF;background:#F7F8FA;color:#4B5257;");
        sb.append("border-radius:8px;}");
        // 代码用等宽字体
        sb.append("code{");
        sb.append(dark ? "background:#23282C;color:#E8EAED;" : "background:#F2F3F5;color:#1C2125;");
        sb.append("border-radius:4px;padding:1px 5px;font-size:14px;}");
        // Needs !important because the earlier sans-serif rule forces its font on any span or div,
        // including those inside code blocks.
        sb.append("code,pre,code *,pre *{font-family:ui-monospace,Menlo,Consolas,'Liberation Mono',monospace!important;}");
        // pre-wrap wraps long code lines instead of widening the page past the viewport.
        sb.append("pre{white-space:pre-wrap;word-break:break-all;padding:12px;border-radius:10px;overflow:auto;");
        sb.append(dark ? "background:#1A1E21;border:1px solid #313840;" : "background:#F7F8FA;border:1px solid #E8E8EA;");
        sb.append("}");
        sb.append("pre code{background:transparent;padding:0;}");
        sb.append("table{width:100%;border-collapse:collapse;margin:0 0 14px;font-size:14px;}");
        sb.append("th,td{border:1px solid ").append(dark ? "#313840;" : "#E8E8EA;").append("padding:8px 10px;text-align:left;}");
        sb.append("th{").append(dark ? "background:#23282C;" : "background:#F7F8FA;").append("}");
        sb.append("hr{border:none;border-top:1px solid ").append(dark ? "#262C31;" : "#F0F0F0;").append(";margin:20px 0;}");
        sb.append("strong{font-weight:600;}");
        sb.append("</style>");
        return sb.toString();
    }

    /** 仅本应用的 H5 文档页返回 true,其他页面不应用样式。 */
    public static boolean isAppDoc(String url) {
        // Null or empty URLs never count as app documents.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String u = url.toLowerCase();
        return u.startsWith("http")
                && (u.contains("app.example") || u.contains("/xieyi/"))
                && u.endsWith(".html");
    }

    /** 取页面基础地址(含尾斜杠),用于补全站内相对资源。 */
    public static String baseUrlOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int slash = url.lastIndexOf('/');
        if (slash > "https://".length()) {
            return url.substring(0, slash + 1);
        }
        return url;
    }
}
