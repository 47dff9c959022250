/*
 * Holds the SDK's feature switches and UI values, grouped by area into nested classes. Each area
 * is a public mutable field with field defaults set at construction. FinoChatClient.config passes
 * the options' AppConfig to a caller block, which changes these fields in place. No field is
 * validated, so any value a block assigns is kept as is.
 */
package com.syvonix.finochat.sdk;

public class AppConfig {
    // 工作圈
    public Work work = new Work();

    // 聊天
    public Chat chat = new Chat();

    // 通讯录
    public Contact contact = new Contact();

    // 会话
    public Conversation conversation = new Conversation();

    // 我
    public Mine mine = new Mine();

    // 房间菜单
    public RoomMenu roomMenu = new RoomMenu();

    // 搜索
    public Search search = new Search();

    // 设置
    public Setting setting = new Setting();

    // 分享
    public Share share = new Share();

    public Swan swan = new Swan();

    // 水印
    public Watermark watermark = new Watermark();

    // 频道
    public Channel channel = new Channel();

    /**
     * Message, contact and netdisk search are on by default; every other search scope starts off.
     */
    public static class Search {
        public boolean searchMessage = true;
        public boolean searchContact = true;
        public boolean searchNetdisk = true;
        public boolean searchShareNetdisk = false;
        public boolean searchApplet = false;
        public boolean searchKnowledge = false;
        public boolean searchChannel = false;
        public boolean searchTag = false;
    }

    /**
     * The string default is empty and the interval is a plain int; neither is checked here.
     */
    public static class Setting {
        public String securityName = "";
        public boolean isRecognizeInComingCall = true;
        public boolean encryptPassword = true;
        public boolean feedback = false;
        public boolean urlPreview = true;

        public boolean apm = true;
        public int apmUploadInterval = 86400;
    }

    public static class Swan {
        public boolean swanShare = true;
        public String consultHint = "";
        public boolean isWallet = true;
        public boolean isRank = true;
    }

    /**
     * Every menu entry defaults to shown. The search bar stays visible and the consult entrance
     * hidden unless changed.
     */
    public static class Conversation {
        public boolean addMenu = true;
        public boolean scanQrCodeMenu = true;
        public boolean groupChatMenu = true;
        public boolean createChannelMenu = true;
        public boolean addFriendMenu = true;
        public boolean creatGroupByTagMenu = true;
        // 隐藏搜索框
        public boolean hideSearchBar = false;
        public boolean hideInviteRoom = true;

        //客服入口
        public boolean consultEntrance = false;
    }


    public static class Contact {
        public boolean autoAddFriend = true;
        public boolean deleteFriend = false;
        public boolean newChat = true;
        public boolean tag = true;
        // 个人信息-标签
        public boolean personInfoTag = true;

        public boolean outsideContact = true;
    }

    /**
     * Numeric settings such as msgHistoryDay, convUiHyperTextLines (7) and msgRedactLimit (180)
     * are plain ints with no range checks.
     */
    public static class Chat {
        public boolean groupTyping = true;
        public boolean videoChat = false;
        public boolean videoConference = false;

        // 新成员消息历史
        public int msgHistoryDay = 0;
        public boolean securityChat = true;
        public boolean complaint = false;

        // 转发
        public boolean forward = true;
        public boolean searchChatRecord = true;
        // 房间设置
        public boolean roomSetting = true;
        public boolean addKnowledgeMenu = true;

        // 收藏
        public boolean favorite = true;

        //右上角添加成员是否开放
        public boolean directChatAddNewMember = true;

        //聊天历史中超过多少行文本的文案需要折叠
        public int convUiHyperTextLines = 7;
        //消息头像是否可点击
        public boolean memberAvatarClickEnable = true;
        //是否支持语音转文字
        public boolean audioToText = true;

        public int msgRedactLimit = 180;

        public boolean copyMenu = true;
        public boolean redactMenu = true;
        public boolean multiSelectMenu = true;
    }

    /**
     * Sharing to WeChat and outside targets is on by default; QQ and Weibo are off.
     */
    public static class Share {
        public boolean shareToWechat = true;
        public boolean shareToQQ = false;
        public boolean shareToWeibo = false;
        public boolean shareToOutside = true;
    }

    public static class Mine {
        public boolean editNickname = true;
        public boolean deviceManagement = true;
        public boolean changePassword = true;
        public boolean updateCheck = true;
        public boolean aboutUs = false;
        // 个人二维码
        public boolean personQrCode = false;
    }

    /**
     * Basic attachments (file, applet, camera, quick reply, location, netdisk, business card)
     * default on; the rest default off.
     */
    public static class RoomMenu {
        public boolean file = true;
        public boolean leaveMessage = false;
        public boolean applet = true;
        public boolean cameraVideo = true;
        public boolean quickReply = true;
        public boolean location = true;
        // 产品推荐
        public boolean productRecommend = false;
        // 网盘
        public boolean netdisk = true;
        public boolean businessCard = true;

        // 邀请开户
        public boolean inviteOpenAccount = false;
        // 共享网盘
        public boolean shareNetdisk = false;

        // 虚拟电话
        public boolean virtualPhone = false;
        // 股票
        public boolean stock = false;
    }

    /**
     * workCircleName is a display string; the remaining fields are switches.
     */
    public static class Work {
        public String workCircleName = "工作圈";
        public boolean task = false;
        public boolean todo = false;
        // 公告
        public boolean notice = true;
        // 转发公告至群聊
        public boolean noticeShare = false;
        // 默认转发公告至所有群聊
        public boolean sendToAll = true;
    }

    /**
     * companyName defaults to empty while watermarking itself is on by default.
     */
    public static class Watermark {
        // 公司名称
        public String companyName = "";
        public boolean watermark = true;
        public boolean watermarkChangeable = true;
    }

    /**
     * All channel switches default to false.
     */
    public static class Channel {
        public boolean hideShareChannel = false;
        public boolean channelWechatQrCode = false;
        public boolean noneShareChannelWechatQrCode = false;
        public boolean onlySupportPrivateChannel = false;
    }

}
