// Stand-in for the forked XhsEmoticonsKeyboard (sj.keyboard.utils.imageloader.ImageBase), which no registry
// serves: only the drawable scheme of its icon uris.
package sj.keyboard.utils.imageloader;

public interface ImageBase {

    enum Scheme {
        DRAWABLE("drawable");

        private final String uriPrefix;

        Scheme(String scheme) {
            uriPrefix = scheme + "://";
        }

        /**
         * The uri of a resource name, e.g. drawable://emoji_people.
         */
        public String toUri(String path) {
            return uriPrefix + path;
        }

        public boolean belongsTo(String uri) {
            return uri != null && uri.startsWith(uriPrefix);
        }

        public String crop(String uri) {
            return uri.substring(uriPrefix.length());
        }
    }
}
