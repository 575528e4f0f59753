/*
 * Holds one parsed quiz with its options and the user's answer state: correctness, the chosen
 * radio index (-1 for none) and the multiple-choice flags.
 */
package com.rentalor.zhitu.phone.entity.test;

import java.util.ArrayList;
import java.util.List;

public class TestQuiz {

	public String quizId;
	public String quizContent;
	public int quizType;
	public int matchType;
	public boolean judgeAnswer;
	public List<Option> options = new ArrayList<Option>();

	//选择题正确与否
	public boolean userCorrect = false;
	//单选题状态
	public int radioSelected = -1;
	// 多选题状态
	public boolean[] multipleSelecteds;

}
