package cn.calsavia.extras;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int tag_view_animation = 0x7f0906c7;

        private id() {
        }
    }
}
