package com.privotec.mpandroid;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int progress_dialog_background = 2130903059;
    }

    public static final class drawable {
    	public static final int notification = 2131034146;
    	
        public static final int image_picker_back = 2131034139;
        public static final int image_picker_bar = 2131034140;
        public static final int image_picker_close = 2131034141;
        public static final int image_picker_instructions = 2131034142;
        public static final int image_picker_instructions_text = 2131034143;
        public static final int image_picker_switch = 2131034144;
        public static final int image_picker_take = 2131034145;
        

        private drawable() {}
    }

    public static final class id {
        private id() {}

        public static final int action_settings = 2131099687;
        
        public static final int menu_settings = 2131099727;
        public static final int progressDialog = 2131099733;
    }

    public static final class layout {
        private layout() {}

        public static final int progress_dialog = 2131230732;
    }

    public static final class menu {
        private menu() {}

        public static final int activity_web_view = 2131296257;
        public static final int image_picker = 2131296258;
    }

    public static final class string {
        private string() {}
        
        public static final int app_id = 2131492868;
        public static final int app_name = 2131492869;

        public static final int action_settings = 2131492864;
        public static final int hello_world = 2131492892;
        public static final int menu_settings = 2131492897;

        public static final int title_activity_camera = 2131492917;
        public static final int title_activity_gallery = 2131492918;
        public static final int title_activity_image_picker = 2131492919;
        public static final int title_activity_web_view = 2131492922;
    }

    public static final class style {
        private style() {}

        public static final int TransparentProgressDialog = 2131558408;
    }
}
