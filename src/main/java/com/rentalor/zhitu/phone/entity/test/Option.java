/*
 * Holds one answer option of a test quiz; which fields are set depends on the quiz type. Choice
 * options use content, isAnswer and userChooseFlag, sort options use content and order, and
 * matching options use the A/B content and image pairs.
 */
package com.rentalor.zhitu.phone.entity.test;

import android.text.Html;

public class Option{
	
	public int idx;
	public String optionId;
	//内容
	public String content;
	//是否正确答案
	public String isAnswer;
	//已选
	public String userChooseFlag;
	
	//排序
	public int order;
	public String time;
	
	//连线题
	public String contentA;
	public String contentB;
	public String imgUrlA;
	public String imgUrlB;
	
	public Option(int idx, String content, int order) {
		this.idx = idx;
		this.content = content;
		this.order = order;
	}

	public Option(String contentA,String imgUrlA) {
		this.contentA = contentA;
		this.imgUrlA = imgUrlA;
	}
	
	public Option(String contentA,String imgUrlA,String contentB,String imgUrlB) {
		this.contentA = contentA;
		this.imgUrlA = imgUrlA;
		this.contentB = contentB;
		this.imgUrlB = imgUrlB;
	}
	public Option(int idx) {
		super();
		this.idx = idx;
	}
	
	@Override
	public String toString() {
		// The index maps to a capital letter: idx 0 gives 'A' and idx 1 gives 'B'.
		char id = (char) (65 + idx);
		// With a positive order the HTML content is reduced to plain text after the label;
		// otherwise the label is followed by Object's default string.
		return order > 0? String.valueOf(id) +"." + Html.fromHtml(content).toString(): String.valueOf(id) +"."+ super.toString() ;
	}
	
	public String toPrintSort() {
		return "content= " + content + ", order= " + order + "; ";
	}

	public String toPrint() {
		return "contentA= " + contentA + ", contentB= " + contentB + "; ";
	}
	
	
}
