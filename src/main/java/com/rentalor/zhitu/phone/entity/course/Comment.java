/*
 * Holds one comment's author id, star rating, head image URL, name, text and time string; toPrint
 * leaves out the stars, image and time.
 */
package com.rentalor.zhitu.phone.entity.course;

public class Comment {
    public Long userId;
    public int commStar;
    public String headUrl;
    public String userName;
    public String content;
    public String timeStr;

	public String toPrint() {
		return "userId= " + userId +", "+"userName= " +userName+", "+"content= " +content+"; ";
	}
}
