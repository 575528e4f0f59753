/*
 * Shows a true/false question as two fixed rows, A for 正确 and B for 错误, and stores the chosen row
 * index in quiz.radioSelected. onActivityCreated builds the rows and wires the buttons. The
 * previous button asks the listener for the earlier question. The next button refuses to continue
 * while radioSelected is -1, and otherwise calls doSubmit, which grades the choice into
 * quiz.userCorrect and rightStr, reports to the listener and hides the next button.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 是非题
 */

public class JudgeFragment extends BaseTestFragment {

    private View mParent;
    private TestActivity mActivity;

    private LayoutInflater inflater;

    LinearLayout optionsLayout;
    ItemClickListener itemClickListener;

    private List<View> icons = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        // The single- and multiple-choice fragments inflate the same layout, which supplies
        // options_layout and both navigation buttons.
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
        // Exactly two rows. The index doubles as the letter (0 gives 'A', 1 gives 'B') and as the
        // value stored in radioSelected.
        for (int i = 0; i < 2; i++) {
            View radioItemView = inflater.inflate(R.layout.radio_item, null);
            TextView noTxt = (TextView) radioItemView.findViewById(R.id.radio_item_no);
            char no = (char) (i + 'A');
            noTxt.setText(String.valueOf(no));
            TextView content = (TextView) radioItemView.findViewById(R.id.radio_item_content);

            if (i == 0) {
                content.setText("正确");
            } else {
                content.setText("错误");
            }

            View icon = radioItemView.findViewById(R.id.radio_item_icon);

            // Restores an earlier choice when the view is rebuilt; a radioSelected of 1 marks the
            // B row.
            if (quiz.radioSelected==i){
                icon.setBackgroundResource(R.drawable.srudy_bt_radiobox_selected);
            }
            icons.add(icon);

            // The tag carries the row index, so the one shared listener can tell which row was
            // tapped.
            radioItemView.setTag(Integer.valueOf(i));
            radioItemView.setOnClickListener(itemClickListener);
            optionsLayout.addView(radioItemView);


        }

        // INVISIBLE hides the button on the first question but keeps its space in the layout.
        if (order == 0){
            lastBtn.setVisibility(View.INVISIBLE);
        }

        // On the last question, e.g. order 4 of size 5, the next button reads 查看成绩.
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

                if (quiz.radioSelected==-1){
                    showCanotNextToast(mActivity);
                }else{
                    if (onTestOperateListener!=null){
                        clickTime++;
                        doSubmit();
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

        checkAnswer();  //点击下一题后判断用户正确错误

        // onSubmit runs after checkAnswer, so the listener sees userCorrect and rightStr already
        // set.
        onTestOperateListener.onSubmit();

        // Once gone, the next button can no longer resubmit this question.
        nextBtn.setVisibility(View.GONE);
    }

    private  void checkAnswer(){

        // Any selection other than 0 counts as choosing B; e.g. choosing 1 with judgeAnswer false
        // sets userCorrect true.
        if (quiz.radioSelected==0){
            if (quiz.judgeAnswer){
                quiz.userCorrect = true;
            }else{
                quiz.userCorrect = false;
            }
        }else{
            if (quiz.judgeAnswer){
                quiz.userCorrect = false;
            }else{
                quiz.userCorrect = true;
            }
        }


        // The label depends only on the stored answer, not on the user's choice: judgeAnswer true
        // gives A.
        if (quiz.judgeAnswer){
            rightStr = "正确答案: A";
        }else{
            rightStr ="正确答案: B";
        }

    }


    class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            int clickIndex = (Integer) v.getTag();

            // One icon is set to selected and the other is reset to normal, so only one row shows
            // as chosen.
            if (clickIndex == 0){
                icons.get(0).setBackgroundResource(R.drawable.srudy_bt_radiobox_selected);
                icons.get(1).setBackgroundResource(R.drawable.srudy_bt_radiobox_normal);
            }else{
                icons.get(0).setBackgroundResource(R.drawable.srudy_bt_radiobox_normal);
                icons.get(1).setBackgroundResource(R.drawable.srudy_bt_radiobox_selected);
            }

            quiz.radioSelected = clickIndex;

        }
    }

}
