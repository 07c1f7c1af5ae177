/*
 * Three flags saying whether a report has a PDF file, structured data and a tag list, each with a
 * get/set pair over its public field. Implements Serializable, so it can be used with Java
 * serialization.
 */
package com.jalnenix.shanzhen.service.business.model.response;

import java.io.Serializable;

public class SourceInfo implements Serializable {

    /**
     * 是否存在报告的pdf文件:true/false
     */
    public boolean hasPdf;
    /**
     * 是否存在结构化数据:true/false
     */
    public boolean hasStructure;
    /**
     * 是否存在标签列表:true/false
     */
    public boolean hasTag;

    /**
     * Each accessor reads or writes the public field directly, so setting the field without the
     * accessor has the same effect.
     */
    public boolean getHasPdf() {
        return hasPdf;
    }

    public void setHasPdf(boolean hasPdf) {
        this.hasPdf = hasPdf;
    }

    public boolean getHasStructure() {
        return hasStructure;
    }

    public void setHasStructure(boolean hasStructure) {
        this.hasStructure = hasStructure;
    }

    public boolean getHasTag() {
        return hasTag;
    }

    public void setHasTag(boolean hasTag) {
        this.hasTag = hasTag;
    }
}
