package cn.talnotor;

public final class R {
	public static final class drawable {
		public static final int ssdk_auth_title_back = 0x7f02002e;
		public static final int ssdk_back_arr = 0x7f02002f;
		public static final int ssdk_logo = 0x7f020030;
		public static final int ssdk_title_div = 0x7f020032;
	}
	public static final class string {
		public static final int app_downloading = 0x7f04002c;
		public static final int douban = 0x7f040019;
		public static final int download_faield = 0x7f04002b;
		public static final int dropbox = 0x7f040023;
		public static final int email = 0x7f040014;
		public static final int evernote = 0x7f04001b;
		public static final int facebook = 0x7f040010;
		public static final int failed_to_start_incentive_page = 0x7f04002a;
		public static final int flickr = 0x7f040021;
		public static final int foursquare = 0x7f04001e;
		public static final int googleplus = 0x7f04001d;
		public static final int google_plus_client_inavailable = 0x7f040005;
		public static final int incentive_title = 0x7f040029;
		public static final int instagram = 0x7f040025;
		public static final int instagram_client_inavailable = 0x7f040008;
		public static final int kaixin = 0x7f040013;
		public static final int linkedin = 0x7f04001c;
		public static final int neteasemicroblog = 0x7f040018;
		public static final int pinterest = 0x7f040020;
		public static final int pinterest_client_inavailable = 0x7f040007;
		public static final int qq = 0x7f04001f;
		public static final int qq_client_inavailable = 0x7f040006;
		public static final int qzone = 0x7f04000c;
		public static final int renren = 0x7f040012;
		public static final int share_to_qzone = 0x7f040028;
		public static final int shortmessage = 0x7f040015;
		public static final int sinaweibo = 0x7f04000a;
		public static final int sohumicroblog = 0x7f040016;
		public static final int sohusuishenkan = 0x7f040017;
		public static final int tencentweibo = 0x7f04000b;
		public static final int tumblr = 0x7f040022;
		public static final int twitter = 0x7f040011;
		public static final int vkontakte = 0x7f040024;
		public static final int website = 0x7f040002;
		public static final int wechat = 0x7f04000d;
		public static final int wechat_client_inavailable = 0x7f040004;
		public static final int wechatfavorite = 0x7f04000f;
		public static final int wechatmoments = 0x7f04000e;
		public static final int weibo_oauth_regiseter = 0x7f040001;
		public static final int weibo_upload_content = 0x7f040003;
		public static final int yixin = 0x7f040026;
		public static final int yixin_client_inavailable = 0x7f040009;
		public static final int yixinmoments = 0x7f040027;
		public static final int youdao = 0x7f04001a;
	}
}
