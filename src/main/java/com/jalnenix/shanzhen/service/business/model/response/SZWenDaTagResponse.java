/*
 * Child tags returned as code and name pairs.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.util.ArrayList;

public class SZWenDaTagResponse extends SZResponse {

    public ArrayList<TAG_Item> CHILD_TAGS_D;

    public class TAG_Item {
        public String tagCode;
        public String tagName;
    }
}
