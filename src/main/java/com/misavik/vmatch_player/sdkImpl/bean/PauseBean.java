/*
 * Gson target for the pause-ad reply. Each level is null when its key is absent, so callers must
 * check every getter before going deeper.
 */
package com.misavik.vmatch_player.sdkImpl.bean;

/**
 * 暂停广告应答 {"data":{"pause":{"materiel":{"url":..,"location":..}}}}
 */
public class PauseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private Pause pause;

        public Pause getPause() {
            return pause;
        }

        public static class Pause {
            private MaterielBean materiel;

            public MaterielBean getMateriel() {
                return materiel;
            }

            public static class MaterielBean {
                /**
                 * Kept as raw strings; their format is not checked here.
                 */
                private String url;
                private String location;

                public String getUrl() {
                    return url;
                }

                public String getLocation() {
                    return location;
                }
            }
        }
    }
}
