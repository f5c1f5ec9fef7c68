/*
 * Gson target for follow-ad data. Fields are filled by reflection under their JSON names, so
 * renaming one breaks parsing, and keys absent from the JSON leave nulls or zeros.
 */
package com.misavik.vmatch_player.sdkImpl.bean;

import java.util.ArrayList;

/**
 * 跟随广告数据(竞猜、抽奖、答题共用)，由 Gson 解析 {"data":{...}}
 */
public class FollowGuessBean {
    private AdBean data;

    public AdBean getAdBean() {
        return data;
    }

    public static class AdBean {
        public String ad_id;
        public String adv_id;
        public String mat_id;
        public String title;
        public String position;
        public String size;
        public String background_type;
        public ArrayList<String> backgroundLocal;   // 本地文件路径
        public int time;                            // 秒
        public QAItem[] QA_list;
        public ResBean headData;
        public ResBean finallyData;
        public JumpLink jump_link;

        // 毫秒
        public int getTime() {
            // Seconds to milliseconds, for example 30 gives 30000. An absent time gives 0.
            return time * 1000;
        }
    }

    public static class QAItem {
        public String question;
        public String[] options;
        /**
         * The correct choice is options[answer - 1], so 1 means options[0].
         */
        public int answer;      // 从1开始
    }

    public static class ResBean {
        public String title;
        public String size;
        public String background_type;
        public ArrayList<String> backgroundLocal;
        public int time;

        public int getTime() {
            return time * 1000;
        }
    }

    public static class JumpLink {
        public String db_link;
        public String shop_link;
    }
}
