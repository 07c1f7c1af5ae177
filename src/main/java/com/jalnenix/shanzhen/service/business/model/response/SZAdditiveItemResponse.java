/*
 * Three-level catalogue of add-on goods: primary tags hold second tags, and second tags hold the
 * goods themselves.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZAdditiveItemResponse extends SZResponse {

    public ArrayList<PrimaryTag> ADD_PKG;

    public static class PrimaryTag {
        public String primaryTagName;
        public ArrayList<SecondTag> secondTagList;
    }

    public static class SecondTag {
        public String secondTagName;
        public ArrayList<Additive_Item> goodsList;
    }

    /**
     * Static, so request classes can create and send these items without an enclosing response
     * instance.
     */
    public static class Additive_Item {
        public String goodsName;
        public int goodsId;
        public int goodsSource;// 商品来源（1代表附加包，2代表营养方案）
    }
}
