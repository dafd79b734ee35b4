package androidx.recyclerview;

public final class R
{
    private R() {}

    public static final class attr
    {
        private attr() {}

        public static int fastScrollEnabled = 0x7f02000c;
        public static int fastScrollHorizontalThumbDrawable = 0x7f02000d;
        public static int fastScrollHorizontalTrackDrawable = 0x7f02000e;
        public static int fastScrollVerticalThumbDrawable = 0x7f02000f;
        public static int fastScrollVerticalTrackDrawable = 0x7f020010;
        public static int layoutManager = 0x7f020024;
        public static int recyclerViewStyle = 0x7f02002f;
        public static int reverseLayout = 0x7f020035;
        public static int spanCount = 0x7f020049;
        public static int stackFromEnd = 0x7f02004a;
    }

    public static final class dimen
    {
        private dimen() {}

        public static int  fastscroll_default_thickness                  = 0x7f04002c;
        public static int  fastscroll_margin                             = 0x7f04002d;
        public static int fastscroll_minimum_range                       = 0x7f04002e;
        public static int item_touch_helper_max_drag_scroll_per_frame    = 0x7f04002f;
        public static int item_touch_helper_swipe_escape_max_velocity    = 0x7f040030;
        public static int item_touch_helper_swipe_escape_velocity        = 0x7f040031;
    }

    public static final class id
    {
           private id() {}

        public static int item_touch_helper_previous_elevation = 0x7f07007e;
    }


    public static final class styleable
    {
        private styleable() {}

       public static int[] RecyclerView = new int[]{
            0x010100c4, /* 0 */
            0x010100eb, /* 1 */
            0x010100f1, /* 2 */
            0x7f02000c, /* 3 */
            0x7f02000d, /* 4 */
            0x7f02000e, /* 5 */
            0x7f02000f, /* 6 */
            0x7f020010, /* 7 */
            0x7f020024, /* 8 */
            0x7f020035, /* 9 */
            0x7f020049, /* 10 */
            0x7f02004a /* 11 */
        };

        /**
         * <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:clipToPadding
         */
    public static int RecyclerView_android_clipToPadding = 1;

          /**
         * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:descendantFocusability
         */
            public static int RecyclerView_android_descendantFocusability = 2;

         /**
         * <p>This symbol is the offset where the {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:orientation
         */
            public static int RecyclerView_android_orientation = 0;

                /**
         * <p>This symbol is the offset where the {@link #fastScrollEnabled}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_fastScrollEnabled = 3;
        
        /**
         * <p>This symbol is the offset where the {@link #fastScrollHorizontalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        
        /**
         * <p>This symbol is the offset where the {@link #fastScrollHorizontalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        
        /**
         * <p>This symbol is the offset where the {@link #fastScrollVerticalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        
        /**
         * <p>This symbol is the offset where the {@link #fastScrollVerticalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        
        /**
         * <p>This symbol is the offset where the {@link #layoutManager}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_layoutManager = 8;
        
        /**
         * <p>This symbol is the offset where the {@link #reverseLayout}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_reverseLayout = 9;

                /**
         * <p>This symbol is the offset where the {@link #spanCount}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_spanCount = 10;
        
        /**
         * <p>This symbol is the offset where the {@link #stackFromEnd}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static int RecyclerView_stackFromEnd = 11;
    }

}
