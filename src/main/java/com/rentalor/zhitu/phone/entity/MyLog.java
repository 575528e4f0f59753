/*
 * Holds one playback log record. Every field is a String named after a Log table column, with a
 * plain getter and setter for each; neither adds validation or copying. The fields are public, so
 * they can also be set directly.
 */
package com.rentalor.zhitu.phone.entity;

public class MyLog {
    public String itemId;//id
    public String ds;//视频截取文件时间
    public String dc;//视频结束时间
    public String os;//播放ＩＤ
    public String ov;//播放系统版本
    /**
     * The field is in, while the Log table column for it is inn.
     */
    public String in;//是否全屏
    public String si;//播放进入时间
    public String vs;//播放状态
    public String it;//播放项目类型1.课时　２.测试
    public String sp;//播放速度
    /**
     * The field is at, while the Log table column for it is att.
     */
    public String at;//播放清晰度
    public String ad;//播放广告　只有视频有

    /**
     * Kept as a String to match the Text isupdate column of the Log table.
     */
    public String isupdate;//更新

    /**
     * The Log table also has user_id and course_session_id columns, which have no field in this
     * class.
     */
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getDs() {
        return ds;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOv() {
        return ov;
    }

    public void setOv(String ov) {
        this.ov = ov;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getSi() {
        return si;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public String getVs() {
        return vs;
    }

    public void setVs(String vs) {
        this.vs = vs;
    }

    public String getIt() {
        return it;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public String getSp() {
        return sp;
    }

    public void setSp(String sp) {
        this.sp = sp;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getAd() {
        return ad;
    }

    public void setAd(String ad) {
        this.ad = ad;
    }

    public String getIsupdate() {
        return isupdate;
    }

    public void setIsupdate(String isupdate) {
        this.isupdate = isupdate;
    }
}
