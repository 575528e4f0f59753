/*
 * Pairs an image URL with one of the int type codes 0 to 4 declared here. The one-argument
 * constructor falls back to Default_Img, 0.
 */
package com.rentalor.zhitu.phone.entity;

public class Image {

    public String imgUrls;
    public int imgType;
    /**
     * A String constant, separate from the int type codes below.
     */
    public static final String Img_Type="Img_Type";
    public static final int Default_Img=0;
    public static final int Course_Img=1;
    public static final int Head_Img=2;
    public static final int Comment_Head_Img=3;
    public static final int Match_Test_Img=4;

    public Image(String imgUrls, int imgType) {
        this.imgUrls = imgUrls;
        this.imgType = imgType;
    }

    public Image(String imgUrls) {
        this.imgUrls = imgUrls;
        imgType=Default_Img;
    }

	public String toPrint() {
		return "imgUrls= " + imgUrls +", "+"imgType= " +imgType +"; ";
	}
}
