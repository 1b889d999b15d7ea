package ru.alrivia.m;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int light_status_bar = 0x7f040002;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int black = 0x7f050023;
        public static int bubble_in = 0x7f05002a;
        public static int bubble_out = 0x7f05002b;
        public static int chip_text = 0x7f050034;
        public static int danger = 0x7f050040;
        public static int field_border = 0x7f05006d;
        public static int muted = 0x7f050300;
        public static int online = 0x7f050303;
        public static int panel = 0x7f050304;
        public static int panel2 = 0x7f050305;
        public static int text = 0x7f05031a;
        public static int white = 0x7f05031d;
    }

    public static final class drawable {
        private drawable() {}

        public static int avatar_circle = 0x7f070077;
        public static int badge_bg = 0x7f07007a;
        public static int btn_bg = 0x7f07007b;
        public static int bubble_in = 0x7f070084;
        public static int bubble_out = 0x7f070085;
        public static int chip_bg = 0x7f070086;
        public static int circle_green = 0x7f070087;
        public static int circle_red = 0x7f070088;
        public static int circle_scrim = 0x7f070089;
        public static int edit_bg = 0x7f0700a2;
        public static int ic_eye = 0x7f0700ae;
        public static int ic_eye_off = 0x7f0700af;
        public static int ic_launcher = 0x7f0700b1;
        public static int ic_notification = 0x7f0700b9;
    }

    public static final class id {
        private id() {}

        public static int attach = 0x7f080050;
        public static int author = 0x7f080051;
        public static int ava = 0x7f080056;
        public static int avaHint = 0x7f080057;
        public static int avaPhoto = 0x7f080058;
        public static int avaText = 0x7f080059;
        public static int ava_base_size = 0x7f08005a;
        public static int back = 0x7f08005b;
        public static int background = 0x7f08005c;
        public static int badge = 0x7f08005d;
        public static int body = 0x7f080063;
        public static int bubble = 0x7f080066;
        public static int check = 0x7f080070;
        public static int close = 0x7f080079;
        public static int code = 0x7f08007a;
        public static int create = 0x7f080086;
        public static int day = 0x7f08008c;
        public static int devices = 0x7f080097;
        public static int down = 0x7f08009f;
        public static int email = 0x7f0800ae;
        public static int empty = 0x7f0800b0;
        public static int error = 0x7f0800b5;
        public static int file = 0x7f0800bb;
        public static int fwd = 0x7f0800cb;
        public static int go = 0x7f0800cf;
        public static int head = 0x7f0800d5;
        public static int header = 0x7f0800d6;
        public static int hint = 0x7f0800da;
        public static int image = 0x7f0800e4;
        public static int input = 0x7f0800e7;
        public static int inputBar = 0x7f0800e8;
        public static int iphone = 0x7f0800eb;
        public static int jid = 0x7f0800ef;
        public static int list = 0x7f0800fb;
        public static int logout = 0x7f0800fe;
        public static int me = 0x7f080118;
        public static int mePhoto = 0x7f080119;
        public static int meText = 0x7f08011a;
        public static int media = 0x7f08011b;
        public static int menu = 0x7f08011c;
        public static int meta = 0x7f08011e;
        public static int muted = 0x7f080140;
        public static int name = 0x7f080141;
        public static int newGroup = 0x7f08014a;
        public static int nickname = 0x7f08014b;
        public static int notifySettings = 0x7f080152;
        public static int og = 0x7f080154;
        public static int ogDesc = 0x7f080155;
        public static int ogImage = 0x7f080156;
        public static int ogSite = 0x7f080157;
        public static int ogTitle = 0x7f080158;
        public static int online = 0x7f08015a;
        public static int phone = 0x7f080176;
        public static int picked = 0x7f080177;
        public static int play = 0x7f080179;
        public static int preview = 0x7f08017e;
        public static int progress = 0x7f08017f;
        public static int quote = 0x7f080182;
        public static int quoteText = 0x7f080183;
        public static int quoteWho = 0x7f080184;
        public static int recording = 0x7f080187;
        public static int refresh = 0x7f080189;
        public static int replyBar = 0x7f08018a;
        public static int replyClose = 0x7f08018b;
        public static int replyText = 0x7f08018c;
        public static int replyWho = 0x7f08018d;
        public static int row = 0x7f080195;
        public static int save = 0x7f080197;
        public static int search = 0x7f0801a2;
        public static int sections = 0x7f0801ad;
        public static int sectionsBox = 0x7f0801ae;
        public static int send = 0x7f0801b2;
        public static int server = 0x7f0801b3;
        public static int status = 0x7f0801d0;
        public static int subtitle = 0x7f0801d5;
        public static int time = 0x7f0801f4;
        public static int title = 0x7f0801f5;
        public static int update = 0x7f08020b;
        public static int version = 0x7f08020d;
        public static int video = 0x7f08020e;
        public static int about = 0x7f08000e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_chat = 0x7f0b001c;
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_media_viewer = 0x7f0b001f;
        public static int activity_new_group = 0x7f0b0020;
        public static int activity_profile = 0x7f0b0021;
        public static int item_chat = 0x7f0b0034;
        public static int item_message = 0x7f0b0035;
        public static int item_user = 0x7f0b0036;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Ava = 0x7f10000b;
        public static int Btn = 0x7f100120;
        public static int Field = 0x7f100124;
        public static int IconBtn = 0x7f100125;
        public static int Link = 0x7f100126;
        public static int Theme_Messenger = 0x7f100279;
        public static int Theme_Messenger_Transparent = 0x7f10027a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120000;
    }
}
