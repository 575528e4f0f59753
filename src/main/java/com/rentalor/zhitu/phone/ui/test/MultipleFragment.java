/*
 * Shows a multiple-choice question with one checkbox row per option and records choices in
 * quiz.multipleSelecteds, a boolean array indexed like quiz.options. setQuiz sizes that array
 * before the view is built. onActivityCreated then either renders stored results when withkey is
 * "1" or restores earlier ticks, and it keeps isUserChecked in step with whether any box is
 * ticked. The next button submits at once in the withkey case and otherwise only when
 * isUserChecked is true. doSubmit notifies the listener and hides both navigation buttons.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.entity.test.TestQuiz;

import java.util.ArrayList;
import java.util.List;

/**
 * 多题
 */

public class MultipleFragment extends BaseTestFragment {

    private View mParent;
    private TestActivity mActivity;

    private LayoutInflater inflater;

    LinearLayout optionsLayout;
    ItemClickListener itemClickListener;


    private List<View> icons = new ArrayList<View>();

    boolean isUserChecked;  //防止用户不选择直接下一题

    @Override
    public void setQuiz(TestQuiz quiz, int order,int size,String withkey) {
        super.setQuiz(quiz, order, size,withkey);
        // A missing or too-short array is replaced by a fresh all-false one; e.g. 4 options with a
        // length-3 array gives a new length-4 array and drops the old ticks. An array at least as
        // long is kept, so earlier choices survive.
        if (quiz.multipleSelecteds == null || quiz.multipleSelecteds.length < quiz.options.size()) {
            quiz.multipleSelecteds = new boolean[quiz.options.size()];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_test_radio_multiple, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParent = getView();
        mActivity = (TestActivity) getActivity();

        optionsLayout = (LinearLayout) mParent.findViewById(R.id.options_layout);
        lastBtn = (Button) mParent.findViewById(R.id.last_question_btn);
        nextBtn = (Button) mParent.findViewById(R.id.submit_btn);

        itemClickListener = new ItemClickListener();

        // A rebuilt view starts a new icon list, so clicks reach the rows on screen.
        icons.clear();
        // Rows follow the order of quiz.options and are lettered from 'A', so row i matches
        // multipleSelecteds[i] and icons.get(i).
        for (int i = 0; i < quiz.options.size(); i++) {
            View multipleItemView = inflater.inflate(R.layout.multiple_item, null);
            TextView noTxt = (TextView) multipleItemView.findViewById(R.id.multiple_item_no);
            char no = (char) (i + 'A');
            noTxt.setText(String.valueOf(no));
            TextView content = (TextView) multipleItemView.findViewById(R.id.multiple_item_content);

            content.setText(Html.fromHtml(quiz.options.get(i).content));
            View icon = multipleItemView.findViewById(R.id.multiple_item_icon);

            //如果是有关键字的处理，进到界面就展示结果
            if (withkey.equals("1")){

                // In the withkey case the array is rebuilt from each option's userChooseFlag
                // string, overwriting any local ticks.
                if (quiz.options.get(i).userChooseFlag.equals("true")){
                    quiz.multipleSelecteds[i] = true;
                }else{
                    quiz.multipleSelecteds[i] = false;
                }

                if (quiz.options.get(i).userChooseFlag.equals("true")){
                    content.setTextColor(getResources().getColor(R.color.red));
                    icon.setBackgroundResource(R.drawable.srudy_bt_checkbox_selected);
                }

                // Green is set after red, so a chosen option that is also correct ends up green,
                // while a wrong choice stays red.
                if (quiz.options.get(i).isAnswer.equals("true")){
                    content.setTextColor(getResources().getColor(R.color.green));
                }

                isUserChecked = true;
            }else{
                // setSelected mirrors the ticked state because the click listener reads isSelected
                // to decide whether to tick or untick.
                if (quiz.multipleSelecteds[i]){
                    icon.setBackgroundResource(R.drawable.srudy_bt_checkbox_selected);
                    icon.setSelected(true);
                    isUserChecked = true;
                }

            }

            icons.add(icon);

            multipleItemView.setTag(Integer.valueOf(i));
            multipleItemView.setOnClickListener(itemClickListener);
            optionsLayout.addView(multipleItemView);


        }

        if (order == 0){
            lastBtn.setVisibility(View.INVISIBLE);
        }

        if (order ==size-1){
            nextBtn.setText("查看成绩");
        }

        lastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onTestOperateListener!=null){
                    onTestOperateListener.onLast();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With withkey "1" the selection check is skipped.
                if (withkey.equals("1")){
                    if (onTestOperateListener!=null){
                        doSubmit();
                    }
                }else{
                    if (!isUserChecked){
                        showCanotNextToast(mActivity);
                    }else{
                        if (onTestOperateListener!=null){
                            doSubmit();
                        }
                    }
                }

            }
        });





    }

    @Override
    protected void doSubmit() {
        if (order ==size-1){
            lastBtn.setVisibility(View.GONE);
            nextBtn.setText("查看成绩");
        }else {
            nextBtn.setText("下一题");
        }
        checkAnswer();

        // The listener is not null-checked here; the next-button handler reaches this call only
        // when the listener is set.
        onTestOperateListener.onSubmit();

        nextBtn.setVisibility(View.GONE);
        // Unlike JudgeFragment, this hides both buttons after submitting.
        lastBtn.setVisibility(View.GONE);
    }

    private  void checkAnswer(){
    }


    class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Tags were set as Integer while building the rows, so the cast and unboxing hold for
            // every row.
            int clickIndex = (Integer) v.getTag();

            //设置单次点击事件
            if (clickTime == 1 || withkey.equals("1")) return;

            View icon = icons.get(clickIndex);

            // Toggles the tapped box: a ticked one is cleared, an unticked one is ticked, and the
            // array entry follows.
            if (icon.isSelected()) {
                icon.setBackgroundResource(R.drawable.srudy_bt_checkbox_normal);
                icon.setSelected(false);
                quiz.multipleSelecteds[clickIndex] = false;
            } else {
                icon.setBackgroundResource(R.drawable.srudy_bt_checkbox_selected);
                icon.setSelected(true);
                quiz.multipleSelecteds[clickIndex] = true;
            }

            // Next is allowed only while at least one option stays checked.
            isUserChecked = false;
            // E.g. unticking the only ticked box leaves every entry false, so isUserChecked
            // becomes false and the next button shows the toast.
            for (boolean selected : quiz.multipleSelecteds) {
                isUserChecked |= selected;
            }
        }

    }

}
