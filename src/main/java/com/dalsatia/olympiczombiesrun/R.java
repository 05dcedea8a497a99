package com.dalsatia.olympiczombiesrun;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int abstract_background=0x7f020000;
        public static int app_icon=0x7f020001;
        public static int bt_custom=0x7f020002;
        public static int ic_launcher=0x7f020003;
        public static int icon=0x7f020004;
    }
    public static final class id {
        public static int installerBtnCancel=0x7f050003;
        public static int installerBtnOk=0x7f050001;
        public static int installerMsgTxtView=0x7f050000;
        public static int installerProgressBar=0x7f050002;
    }
    public static final class layout {
        public static int installer_main=0x7f030000;
    }
    public static final class string {
        public static int app_name=0x7f040008;
        public static int installer_app_name=0x7f040001;
        public static int installer_btnCancelDownload=0x7f040005;
        public static int installer_btnStartDownload=0x7f040002;
        public static int installer_download_allow=0x7f040000;
        public static int installer_download_failed=0x7f040003;
        public static int installer_download_progress=0x7f040004;
        public static int installer_externalStorage_error=0x7f040007;
        public static int installer_textColor=0x7f040006;
    }
}
