/*
 * Holds the state shared by the question fragments. setQuiz supplies the quiz, its position and
 * the withkey flag, and setShowAnswer and setOnTestOperateListener add the display flag and the
 * activity's callback, all before the view is built. Subclasses read these protected fields when
 * they build their option rows, and they call showCanotNextToast or showSubmitDialog from their
 * button handlers. The submit dialog's confirm button runs the subclass's doSubmit.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.Toast;

import com.rentalor.zhitu.phone.entity.test.TestQuiz;
import com.rentalor.zhitu.phone.util.LogUtil;

/**
 * 测试的父Fragment
 */

public abstract class BaseTestFragment extends Fragment {

    private final String TAG = "BaseTestFragment";

    /**
     * 以下属性在子类中直接使用
     */
    protected TestQuiz quiz;
    protected int order;    //当前题的序号
    protected int size;     //总题数；
    protected String withkey;  //是否有答案
    protected int clickTime;    //点击次数,用于设置多选题的触发事件

    protected boolean showAnswer;   //单选和多选是否显示答案
    protected String rightStr;  //题目正确答案的显示值


    protected Button lastBtn;   //上一题按钮
    protected Button nextBtn; //下一题按钮


    protected TestActivity.OnTestOperateListener onTestOperateListener;

    /**
     * Only stores references. Subclasses read quiz, order and size in onActivityCreated, so call
     * this first. order is zero-based: 0 hides the previous button, and size-1 marks the last
     * question.
     */
    public void setQuiz(TestQuiz quiz, int order,int size,String withkey) {
        this.quiz = quiz;
        this.order = order;
        this.size = size;
        this.withkey = withkey;
    }

    public void setShowAnswer(boolean _showAnswer){
        showAnswer = _showAnswer;
    }

    public void setOnTestOperateListener(TestActivity.OnTestOperateListener _onTestOperateListener){
        onTestOperateListener = _onTestOperateListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("tang", "BaseTestFragment :::::  onCreate() ");
    }


    protected void showCanotNextToast(Context context){
        Toast.makeText(context, "请把当前的题目做完，才可以进入下一题~~", Toast.LENGTH_SHORT).show();
    }

    protected void showSubmitDialog(Context context){
        // Cancel passes a null listener, so it only dismisses the dialog; doSubmit runs only on
        // confirm.
        new AlertDialog.Builder(context)
                .setTitle("确定要提交吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {  //点击事件
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doSubmit();
                    }
                }).setNegativeButton("取消",null).create().show();

    }

    /**
     * 提交走的逻辑在其子类中处理
     */
    protected abstract void doSubmit();


}
