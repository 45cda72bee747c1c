/*
 * Supplies what a WebView screen needs for downloads and insecure content: two JavaScript snippets
 * to inject into loaded pages, the proxy prefix one of them relies on, a page-load timeout, and
 * small pure helpers. The cleartext snippet rewrites plain http URLs that page script requests or
 * assigns to media into the prefix form. The download snippet catches blob: and data: downloads
 * and passes them to an AndroidAPI object when the page has one. The helpers map a MIME type to an
 * extension through a fixed table and use that mapping to build a file name. They also decide
 * whether camera capture fits a list of accepted types. The table is filled once in the static
 * initializer and only read afterwards.
 */
package com.lorradex.platformer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class WebViewActivityKt {

    /**
     * Keys are lower-case MIME types without parameters, and several aliases share one extension:
     * image/jpg, image/pjpeg and image/jpeg all give jpg. The map is read only through
     * extensionForMime, which normalizes input to this key form first.
     */
    private static final Map<String, String> MIME_TO_EXTENSION;
    private static final String CLEARTEXT_PROXY_PREFIX = "https://appassets.androidplatform.net/__cleartext_proxy__/?url=";
    /**
     * Twenty seconds, in milliseconds.
     */
    static final long PAGE_LOAD_TIMEOUT_MS = 20000;
    private static final String TAG = "WebViewActivity";

    static {
        // The map below is a LinkedHashMap filled from these pairs, so its iteration order follows
        // this list.
        Pair<String, String>[] entries = new Pair[]{
            new Pair<>("image/png", "png"),
            new Pair<>("image/jpeg", "jpg"),
            new Pair<>("image/jpg", "jpg"),
            new Pair<>("image/pjpeg", "jpg"),
            new Pair<>("image/webp", "webp"),
            new Pair<>("image/gif", "gif"),
            new Pair<>("image/svg+xml", "svg"),
            new Pair<>("image/avif", "avif"),
            new Pair<>("image/x-icon", "ico"),
            new Pair<>("image/heic", "heic"),
            new Pair<>("video/mp4", "mp4"),
            new Pair<>("video/mpeg", "mpeg"),
            new Pair<>("video/webm", "webm"),
            new Pair<>("video/quicktime", "mov"),
            new Pair<>("audio/mpeg", "mp3"),
            new Pair<>("audio/mp3", "mp3"),
            new Pair<>("audio/wav", "wav"),
            new Pair<>("audio/x-wav", "wav"),
            new Pair<>("audio/wave", "wav"),
            new Pair<>("audio/ogg", "ogg"),
            new Pair<>("audio/mp4", "m4a"),
            new Pair<>("audio/aac", "aac"),
            new Pair<>("audio/webm", "weba"),
            new Pair<>("audio/flac", "flac"),
            new Pair<>("application/pdf", "pdf"),
            new Pair<>("application/zip", "zip"),
            new Pair<>("application/x-zip-compressed", "zip"),
            new Pair<>("application/json", "json"),
            new Pair<>("application/xml", "xml"),
            new Pair<>("application/octet-stream", "bin"),
            new Pair<>("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
            new Pair<>("application/vnd.ms-excel", "xls"),
            new Pair<>("text/xml", "xml"),
            new Pair<>("text/csv", "csv"),
            new Pair<>("text/html", "html"),
            new Pair<>("text/plain", "txt"),
            new Pair<>("text/css", "css"),
            new Pair<>("text/javascript", "js"),
            new Pair<>("text/markdown", "md")
        };
        // mapCapacity sizes the table for the entry count, so filling it does not trigger a
        // rehash.
        LinkedHashMap<String, String> map = new LinkedHashMap<>(MapsKt.mapCapacity(entries.length));
        MapsKt.putAll(map, entries);
        // Assigned only here; the helpers below only read it.
        MIME_TO_EXTENSION = map;
    }

    static final String CLEARTEXT_INTERCEPTOR_SCRIPT = "(function() {\n" +
        "    if (window.__lorraDexCleartextHooked) return;\n" +
        "    window.__lorraDexCleartextHooked = true;\n" +
        "\n" +
        "    var PROXY_PREFIX = 'https://appassets.androidplatform.net/__cleartext_proxy__/?url=';\n" +
        "\n" +
        "    function toProxyUrl(url) {\n" +
        "        if (!url) return url;\n" +
        "        if (typeof url === 'string') {\n" +
        "            if (url.startsWith('http://')) {\n" +
        "                return PROXY_PREFIX + encodeURIComponent(url);\n" +
        "            }\n" +
        "            return url;\n" +
        "        }\n" +
        "        try {\n" +
        "            var str = url.toString();\n" +
        "            if (str.startsWith('http://')) {\n" +
        "                return PROXY_PREFIX + encodeURIComponent(str);\n" +
        "            }\n" +
        "        } catch (_) {}\n" +
        "        return url;\n" +
        "    }\n" +
        "\n" +
        "    function fromProxyUrl(url) {\n" +
        "        if (!url || typeof url !== 'string') return url;\n" +
        "        if (url.startsWith(PROXY_PREFIX)) {\n" +
        "            try {\n" +
        "                return decodeURIComponent(url.substring(PROXY_PREFIX.length));\n" +
        "            } catch (_) {}\n" +
        "        }\n" +
        "        return url;\n" +
        "    }\n" +
        "\n" +
        "    if (typeof window.fetch === 'function') {\n" +
        "        var origFetch = window.fetch;\n" +
        "        window.fetch = function(input, init) {\n" +
        "            try {\n" +
        "                if (typeof input === 'string') {\n" +
        "                    input = toProxyUrl(input);\n" +
        "                } else if (typeof URL !== 'undefined' && input instanceof URL) {\n" +
        "                    input = toProxyUrl(input.toString());\n" +
        "                } else if (input && typeof input.url === 'string' && input.url.startsWith('http://')) {\n" +
        "                    var newUrl = toProxyUrl(input.url);\n" +
        "                    input = new Request(newUrl, input);\n" +
        "                }\n" +
        "            } catch (_) {}\n" +
        "            return origFetch.call(this, input, init);\n" +
        "        };\n" +
        "    }\n" +
        "\n" +
        "    if (typeof window.XMLHttpRequest === 'function') {\n" +
        "        var origOpen = XMLHttpRequest.prototype.open;\n" +
        "        XMLHttpRequest.prototype.open = function(method, url, async, user, password) {\n" +
        "            this.__originalUrl = url;\n" +
        "            var proxied = toProxyUrl(typeof url === 'string' ? url : (url ? url.toString() : url));\n" +
        "            return origOpen.call(this, method, proxied, async !== false, user, password);\n" +
        "        };\n" +
        "    }\n" +
        "\n" +
        "    try {\n" +
        "        var mediaProto = window.HTMLMediaElement && window.HTMLMediaElement.prototype;\n" +
        "        if (mediaProto) {\n" +
        "            var mediaSrcDesc = Object.getOwnPropertyDescriptor(mediaProto, 'src');\n" +
        "            if (mediaSrcDesc && mediaSrcDesc.set) {\n" +
        "                var origMediaSet = mediaSrcDesc.set;\n" +
        "                var origMediaGet = mediaSrcDesc.get;\n" +
        "                Object.defineProperty(mediaProto, 'src', {\n" +
        "                    get: function() {\n" +
        "                        return fromProxyUrl(origMediaGet.call(this));\n" +
        "                    },\n" +
        "                    set: function(val) {\n" +
        "                        return origMediaSet.call(this, toProxyUrl(val));\n" +
        "                    },\n" +
        "                    configurable: true,\n" +
        "                    enumerable: true\n" +
        "                });\n" +
        "            }\n" +
        "            var currentSrcDesc = Object.getOwnPropertyDescriptor(mediaProto, 'currentSrc');\n" +
        "            if (currentSrcDesc && currentSrcDesc.get) {\n" +
        "                var origCurrentSrcGet = currentSrcDesc.get;\n" +
        "                Object.defineProperty(mediaProto, 'currentSrc', {\n" +
        "                    get: function() {\n" +
        "                        return fromProxyUrl(origCurrentSrcGet.call(this));\n" +
        "                    },\n" +
        "                    configurable: true,\n" +
        "                    enumerable: true\n" +
        "                });\n" +
        "            }\n" +
        "        }\n" +
        "    } catch (_) {}\n" +
        "\n" +
        "    try {\n" +
        "        var sourceProto = window.HTMLSourceElement && window.HTMLSourceElement.prototype;\n" +
        "        if (sourceProto) {\n" +
        "            var sourceSrcDesc = Object.getOwnPropertyDescriptor(sourceProto, 'src');\n" +
        "            if (sourceSrcDesc && sourceSrcDesc.set) {\n" +
        "                var origSourceSet = sourceSrcDesc.set;\n" +
        "                var origSourceGet = sourceSrcDesc.get;\n" +
        "                Object.defineProperty(sourceProto, 'src', {\n" +
        "                    get: function() {\n" +
        "                        return fromProxyUrl(origSourceGet.call(this));\n" +
        "                    },\n" +
        "                    set: function(val) {\n" +
        "                        return origSourceSet.call(this, toProxyUrl(val));\n" +
        "                    },\n" +
        "                    configurable: true,\n" +
        "                    enumerable: true\n" +
        "                });\n" +
        "            }\n" +
        "        }\n" +
        "    } catch (_) {}\n" +
        "\n" +
        "    try {\n" +
        "        var origSetAttr = Element.prototype.setAttribute;\n" +
        "        var origGetAttr = Element.prototype.getAttribute;\n" +
        "        Element.prototype.setAttribute = function(name, val) {\n" +
        "            if (typeof name === 'string' && name.toLowerCase() === 'src') {\n" +
        "                var tag = this.tagName ? this.tagName.toLowerCase() : '';\n" +
        "                if (tag === 'video' || tag === 'audio' || tag === 'source' || tag === 'img' || tag === 'iframe') {\n" +
        "                    val = toProxyUrl(val);\n" +
        "                }\n" +
        "            }\n" +
        "            return origSetAttr.call(this, name, val);\n" +
        "        };\n" +
        "        Element.prototype.getAttribute = function(name) {\n" +
        "            var val = origGetAttr.call(this, name);\n" +
        "            if (typeof name === 'string' && name.toLowerCase() === 'src' && val) {\n" +
        "                return fromProxyUrl(val);\n" +
        "            }\n" +
        "            return val;\n" +
        "        };\n" +
        "    } catch (_) {}\n" +
        "\n" +
        "    function rewriteMediaElement(el) {\n" +
        "        try {\n" +
        "            if (!el || !el.getAttribute) return;\n" +
        "            var rawSrc = origGetAttr.call(el, 'src');\n" +
        "            if (rawSrc && rawSrc.startsWith('http://')) {\n" +
        "                el.src = toProxyUrl(rawSrc);\n" +
        "            }\n" +
        "        } catch (_) {}\n" +
        "    }\n" +
        "\n" +
        "    function rewriteExistingTags() {\n" +
        "        try {\n" +
        "            var mediaEls = document.querySelectorAll('video, audio, source, img, iframe');\n" +
        "            for (var i = 0; i < mediaEls.length; i++) {\n" +
        "                rewriteMediaElement(mediaEls[i]);\n" +
        "            }\n" +
        "        } catch (_) {}\n" +
        "    }\n" +
        "\n" +
        "    if (document.readyState === 'loading') {\n" +
        "        document.addEventListener('DOMContentLoaded', rewriteExistingTags);\n" +
        "    } else {\n" +
        "        rewriteExistingTags();\n" +
        "    }\n" +
        "\n" +
        "    try {\n" +
        "        if (typeof MutationObserver !== 'undefined') {\n" +
        "            var observer = new MutationObserver(function(mutations) {\n" +
        "                for (var m = 0; m < mutations.length; m++) {\n" +
        "                    var mutation = mutations[m];\n" +
        "                    if (mutation.type === 'childList') {\n" +
        "                        for (var a = 0; a < mutation.addedNodes.length; a++) {\n" +
        "                            var node = mutation.addedNodes[a];\n" +
        "                            if (node.nodeType === 1) {\n" +
        "                                var tag = node.tagName ? node.tagName.toLowerCase() : '';\n" +
        "                                if (tag === 'video' || tag === 'audio' || tag === 'source' || tag === 'img' || tag === 'iframe') {\n" +
        "                                    rewriteMediaElement(node);\n" +
        "                                }\n" +
        "                                if (node.querySelectorAll) {\n" +
        "                                    var children = node.querySelectorAll('video, audio, source, img, iframe');\n" +
        "                                    for (var c = 0; c < children.length; c++) {\n" +
        "                                        rewriteMediaElement(children[c]);\n" +
        "                                    }\n" +
        "                                }\n" +
        "                            }\n" +
        "                        }\n" +
        "                    }\n" +
        "                }\n" +
        "            });\n" +
        "            observer.observe(document.documentElement || document, { childList: true, subtree: true });\n" +
        "        }\n" +
        "    } catch (_) {}\n" +
        "})();";

    /**
     * Injected script that routes blob: and data: downloads to the page's AndroidAPI object,
     * checking each method exists first. It intercepts capture-phase anchor clicks, anchor click()
     * and click dispatchEvent calls (which also cover anchors never attached to the document) and
     * window.open. Blobs from URL.createObjectURL are cached for 60 s so they can be read with
     * FileReader and sent as data URLs to onBlobDownloaded; otherwise the URL goes to
     * downloadDataUri or downloadBlobUrl. revokeObjectURL waits 30 s, so a URL revoked right after
     * the click still resolves.
     */
    static final String DOWNLOAD_INTERCEPTOR_SCRIPT = "(function() {\n" +
        "    if (window.__lorraDexDownloadInterceptor) return;\n" +
        "    window.__lorraDexDownloadInterceptor = true;\n" +
        "\n" +
        "    var blobCache = (typeof Map !== 'undefined') ? new Map() : null;\n" +
        "\n" +
        "    if (typeof URL !== 'undefined' && URL.createObjectURL) {\n" +
        "        var origCreate = URL.createObjectURL;\n" +
        "        URL.createObjectURL = function(blob) {\n" +
        "            var url = origCreate.call(URL, blob);\n" +
        "            if (blobCache && blob instanceof Blob) {\n" +
        "                try {\n" +
        "                    blobCache.set(url, blob);\n" +
        "                    setTimeout(function() {\n" +
        "                        try { blobCache.delete(url); } catch (_) {}\n" +
        "                    }, 60000);\n" +
        "                } catch (_) {}\n" +
        "            }\n" +
        "            return url;\n" +
        "        };\n" +
        "\n" +
        "        if (URL.revokeObjectURL) {\n" +
        "            var origRevoke = URL.revokeObjectURL;\n" +
        "            URL.revokeObjectURL = function(url) {\n" +
        "                setTimeout(function() {\n" +
        "                    try {\n" +
        "                        origRevoke.call(URL, url);\n" +
        "                    } catch (_) {}\n" +
        "                }, 30000);\n" +
        "            };\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    function guessFileName(href, name, mimeType) {\n" +
        "        if (name && typeof name === 'string' && name.trim() && name.trim() !== 'download') {\n" +
        "            var cleanName = name.trim();\n" +
        "            if (cleanName.indexOf('.') !== -1) return cleanName;\n" +
        "            var extFromName = (mimeType && mimeType.indexOf('json') !== -1) ? 'json' : 'bin';\n" +
        "            return cleanName + '.' + extFromName;\n" +
        "        }\n" +
        "        var ext = 'json';\n" +
        "        if (mimeType) {\n" +
        "            if (mimeType.indexOf('json') !== -1) ext = 'json';\n" +
        "            else if (mimeType.indexOf('csv') !== -1) ext = 'csv';\n" +
        "            else if (mimeType.indexOf('text') !== -1) ext = 'txt';\n" +
        "            else if (mimeType.indexOf('pdf') !== -1) ext = 'pdf';\n" +
        "            else if (mimeType.indexOf('zip') !== -1) ext = 'zip';\n" +
        "            else if (mimeType.indexOf('png') !== -1) ext = 'png';\n" +
        "            else if (mimeType.indexOf('jpeg') !== -1 || mimeType.indexOf('jpg') !== -1) ext = 'jpg';\n" +
        "        }\n" +
        "        return 'export_' + Date.now() + '.' + ext;\n" +
        "    }\n" +
        "\n" +
        "    function handleDownload(href, filename, mimeType) {\n" +
        "        if (!href || typeof href !== 'string') return;\n" +
        "        var isBlob = href.startsWith('blob:');\n" +
        "        var isData = href.startsWith('data:');\n" +
        "        if (!isBlob && !isData) return;\n" +
        "\n" +
        "        var safeName = guessFileName(href, filename, mimeType);\n" +
        "\n" +
        "        if (isBlob && blobCache && blobCache.has(href)) {\n" +
        "            try {\n" +
        "                var cachedBlob = blobCache.get(href);\n" +
        "                var actualMime = (cachedBlob && cachedBlob.type) ? cachedBlob.type : (mimeType || 'application/json');\n" +
        "                var reader = new FileReader();\n" +
        "                reader.onloadend = function() {\n" +
        "                    if (reader.result && typeof AndroidAPI !== 'undefined' && AndroidAPI.onBlobDownloaded) {\n" +
        "                        AndroidAPI.onBlobDownloaded(reader.result, safeName, actualMime);\n" +
        "                    }\n" +
        "                };\n" +
        "                reader.onerror = function() {\n" +
        "                    if (typeof AndroidAPI !== 'undefined' && AndroidAPI.downloadBlobUrl) {\n" +
        "                        AndroidAPI.downloadBlobUrl(href, safeName, actualMime);\n" +
        "                    }\n" +
        "                };\n" +
        "                reader.readAsDataURL(cachedBlob);\n" +
        "                return;\n" +
        "            } catch (_) {}\n" +
        "        }\n" +
        "\n" +
        "        if (typeof AndroidAPI !== 'undefined') {\n" +
        "            if (isData && AndroidAPI.downloadDataUri) {\n" +
        "                AndroidAPI.downloadDataUri(href, safeName, mimeType || 'application/json');\n" +
        "            } else if (AndroidAPI.downloadBlobUrl) {\n" +
        "                AndroidAPI.downloadBlobUrl(href, safeName, mimeType || 'application/json');\n" +
        "            }\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    document.addEventListener('click', function(e) {\n" +
        "        var a = e.target && e.target.closest ? e.target.closest('a') : null;\n" +
        "        if (!a || typeof a.href !== 'string') return;\n" +
        "        if (a.href.startsWith('blob:') || a.href.startsWith('data:')) {\n" +
        "            e.preventDefault();\n" +
        "            e.stopPropagation();\n" +
        "            var dl = a.getAttribute('download') || a.download || '';\n" +
        "            handleDownload(a.href, dl, a.type || '');\n" +
        "        }\n" +
        "    }, true);\n" +
        "\n" +
        "    try {\n" +
        "        var origClick = HTMLAnchorElement.prototype.click;\n" +
        "        HTMLAnchorElement.prototype.click = function() {\n" +
        "            var href = this.href;\n" +
        "            if (typeof href === 'string' && (href.startsWith('blob:') || href.startsWith('data:'))) {\n" +
        "                var dl = this.getAttribute('download') || this.download || '';\n" +
        "                handleDownload(href, dl, this.type || '');\n" +
        "                return;\n" +
        "            }\n" +
        "            return origClick.apply(this, arguments);\n" +
        "        };\n" +
        "    } catch (_) {}\n" +
        "\n" +
        "    try {\n" +
        "        var origDispatch = HTMLAnchorElement.prototype.dispatchEvent;\n" +
        "        HTMLAnchorElement.prototype.dispatchEvent = function(event) {\n" +
        "            if (event && (event.type === 'click' || event === 'click')) {\n" +
        "                var href = this.href;\n" +
        "                if (typeof href === 'string' && (href.startsWith('blob:') || href.startsWith('data:'))) {\n" +
        "                    var dl = this.getAttribute('download') || this.download || '';\n" +
        "                    handleDownload(href, dl, this.type || '');\n" +
        "                    return false;\n" +
        "                }\n" +
        "            }\n" +
        "            return origDispatch.apply(this, arguments);\n" +
        "        };\n" +
        "    } catch (_) {}\n" +
        "\n" +
        "    try {\n" +
        "        var origOpen = window.open;\n" +
        "        window.open = function(url) {\n" +
        "            if (typeof url === 'string' && (url.startsWith('blob:') || url.startsWith('data:'))) {\n" +
        "                handleDownload(url, 'download', '');\n" +
        "                return null;\n" +
        "            }\n" +
        "            return origOpen.apply(this, arguments);\n" +
        "        };\n" +
        "    } catch (_) {}\n" +
        "\n" +
        "    if (!window.showSaveFilePicker) {\n" +
        "        window.showSaveFilePicker = async function(options) {\n" +
        "            var suggestedName = (options && options.suggestedName) ? options.suggestedName : 'export.json';\n" +
        "            var mime = 'application/json';\n" +
        "            if (options && options.types && options.types[0] && options.types[0].accept) {\n" +
        "                var keys = Object.keys(options.types[0].accept);\n" +
        "                if (keys.length > 0) mime = keys[0];\n" +
        "            }\n" +
        "            return {\n" +
        "                name: suggestedName,\n" +
        "                createWritable: async function() {\n" +
        "                    var chunks = [];\n" +
        "                    return {\n" +
        "                        write: async function(data) {\n" +
        "                            if (data instanceof Blob) {\n" +
        "                                chunks.push(data);\n" +
        "                            } else if (typeof data === 'string') {\n" +
        "                                chunks.push(new Blob([data], { type: mime }));\n" +
        "                            } else if (data instanceof ArrayBuffer || ArrayBuffer.isView(data)) {\n" +
        "                                chunks.push(new Blob([data], { type: mime }));\n" +
        "                            }\n" +
        "                        },\n" +
        "                        close: async function() {\n" +
        "                            var finalBlob = new Blob(chunks, { type: mime });\n" +
        "                            var reader = new FileReader();\n" +
        "                            reader.onloadend = function() {\n" +
        "                                if (reader.result && typeof AndroidAPI !== 'undefined' && AndroidAPI.onBlobDownloaded) {\n" +
        "                                    AndroidAPI.onBlobDownloaded(reader.result, suggestedName, mime);\n" +
        "                                }\n" +
        "                            };\n" +
        "                            reader.readAsDataURL(finalBlob);\n" +
        "                        },\n" +
        "                        abort: async function() {\n" +
        "                            chunks = [];\n" +
        "                        }\n" +
        "                    };\n" +
        "                }\n" +
        "            };\n" +
        "        };\n" +
        "    }\n" +
        "})();";

    /**
     * Normalizes a MIME type, looks it up in MIME_TO_EXTENSION and returns the extension without a
     * dot, or null. Example: ' Image/JPEG; charset=binary ' is trimmed and lower-cased, cut at ';'
     * to image/jpeg, and gives jpg.
     */
    public static final String extensionForMime(String mimeType) {
        // Null input gives null rather than throwing.
        if (mimeType == null) return null;
        // Locale.ROOT keeps lower-casing independent of the device language, for example the
        // Turkish dotted I.
        String lower = StringsKt.trim(mimeType).toString().toLowerCase(Locale.ROOT);
        // Drops parameters after the first ';'. When there is no ';', substringBefore returns its
        // third argument, the whole string, and the second trim removes the space that often
        // precedes ';'.
        String cleaned = StringsKt.trim(StringsKt.substringBefore(lower, ';', lower)).toString();
        // Generic binary gives null instead of bin, so resolveDownloadName treats it like an
        // unknown type and keeps any extension the name already has.
        if (cleaned.isEmpty() || cleaned.equals("application/octet-stream")) return null;
        // Types missing from the table also give null.
        return MIME_TO_EXTENSION.get(cleaned);
    }

    /**
     * Builds a file name from a suggested name and a MIME type. Reserved characters become '_', a
     * blank result becomes export_ followed by the current time in milliseconds, and the extension
     * is then reconciled with the MIME type. Examples: 'report' with application/pdf gives
     * report.pdf, 'data.txt' with application/json gives data.json, 'notes' with an unknown type
     * gives notes.bin, and 'PHOTO.JPG' with image/jpeg stays PHOTO.JPG.
     */
    public static final String resolveDownloadName(String raw, String mimeType) {
        // Null is treated as empty.
        String source = StringsKt.trim(raw != null ? raw : "").toString();
        // Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe, so 'a/b:c' becomes a_b_c.
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
        String trimmed = StringsKt.trim(pattern.matcher(source).replaceAll("_")).toString();
        // A null, empty or whitespace-only raw name ends up here.
        if (StringsKt.isBlank(trimmed)) {
            trimmed = "export_" + System.currentTimeMillis();
        }
        // Null when the MIME type is null, blank, application/octet-stream or not in the table.
        String ext = extensionForMime(mimeType);
        // The text after the last dot, or empty when there is no dot; 'archive.tar.gz' gives gz.
        String currentExt = StringsKt.substringAfterLast(trimmed, '.', "");
        if (ext == null) {
            // Without a known type, any dot counts as an extension: 'v1.0 final' is kept as is,
            // and only a dotless name gets .bin.
            return StringsKt.contains(trimmed, '.', false) ? trimmed : trimmed + ".bin";
        }
        // A dotless name gets the MIME extension appended.
        if (currentExt.isEmpty()) {
            return trimmed + "." + ext;
        }
        // Already matching, ignoring case, so the existing casing is kept.
        if (currentExt.equalsIgnoreCase(ext)) {
            return trimmed;
        }
        // A short alphanumeric extension is replaced by the one matching the MIME type
        if (currentExt.length() >= 1 && currentExt.length() <= 5) {
            // Only letters and digits qualify, as Character.isLetterOrDigit judges them, so
            // 'file.b-c' with application/pdf is left unchanged.
            boolean alnum = true;
            for (int i = 0; i < currentExt.length(); i++) {
                if (!Character.isLetterOrDigit(currentExt.charAt(i))) {
                    alnum = false;
                    break;
                }
            }
            if (alnum) {
                // Cuts at the last dot, so only the final extension is swapped: 'archive.tar.gz'
                // with application/zip becomes archive.tar.zip.
                int lastDot = trimmed.lastIndexOf('.');
                String base = lastDot != -1 ? trimmed.substring(0, lastDot) : trimmed;
                return base + "." + ext;
            }
        }
        // Long or non-alphanumeric tails, such as 'draft.final-copy', are kept and get no MIME
        // extension.
        return trimmed;
    }

    public static final boolean shouldOfferCameraCapture(List<String> mimeTypes) {
        if (mimeTypes.isEmpty()) {
            return true;
        }
        for (String mime : mimeTypes) {
            if ("*/*".equals(mime) || StringsKt.startsWith(mime, "image/", false)) {
                return true;
            }
        }
        return false;
    }
}
