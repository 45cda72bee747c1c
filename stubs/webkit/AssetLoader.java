// Stand-in for androidx.webkit's WebViewAssetLoader in the shape R8 gave it: a holds the path
// matchers; each matcher has authority a, path prefix b and handler c, whose a(path) hands the path
// to a real androidx.webkit path handler (AssetsPathHandler for the app's assets).
package webkit;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.util.List;

public final class AssetLoader {
    public final List<Matcher> a;

    public AssetLoader(List<Matcher> matchers) {
        this.a = matchers;
    }

    public static final class Matcher {
        public final String a;
        public final String b;
        public final Handler c;

        public Matcher(String authority, String pathPrefix, Handler handler) {
            this.a = authority;
            this.b = pathPrefix;
            this.c = handler;
        }
    }

    public static final class Handler {
        private final WebViewAssetLoader.PathHandler handler;

        public Handler(WebViewAssetLoader.PathHandler handler) {
            this.handler = handler;
        }

        public WebResourceResponse a(String path) {
            return this.handler.handle(path);
        }
    }
}
