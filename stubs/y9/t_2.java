/* Stand-in for an image loader: d().e(resId).a(imageView) shows that image resource in the view. */
package y9;

import android.widget.ImageView;

public class t_2 {
    private static final t_2 instance = new t_2();

    /** One request: the image to show. */
    public static final class Request {
        private final int resId;

        Request(int resId) {
            this.resId = resId;
        }

        public void a(ImageView view) {
            view.setImageResource(resId);
        }
    }

    public static t_2 d() {
        return instance;
    }

    public Request e(int resId) {
        return new Request(resId);
    }
}
