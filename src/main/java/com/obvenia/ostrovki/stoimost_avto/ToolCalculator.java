/*
 * Drives an on-screen four-function calculator that types into a given amount field in place of
 * the system keyboard. The constructor reads the pro flag from preferences, and buildCalc inflates
 * the keypad into root, sends every key to onClick and lets the calc_on_off image show or hide the
 * keypad. Digit, point and backspace keys edit the field text directly. Operator and equals keys
 * store an operation code in znak and call onAction, which keeps the running total in resSumm and
 * writes each result back into the same field. actionOn marks a finished operand, so the next
 * digit starts a new one, and actionClear resets the operator highlights.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class ToolCalculator implements View.OnClickListener {
  private SharedPreferences mSettings;

  Context context;
  LinearLayout root;
  EditText summ;
  ImageView calc_on_off;
  View calc = null;
  TextView tb_0, tb_1, tb_2, tb_3, tb_4;
  TextView tb_5, tb_6, tb_7, tb_8, tb_9;
  TextView tb_zapyataya;
  TextView tb_plus, tb_minus, tb_umnozhit, tb_delit;
  TextView tb_summ;
  ImageView ib_del;
  TextView tb_act;
  LinearLayout rl_visible_pro;
  Button bt_top_go;
  RelativeLayout rl_delit;
  RelativeLayout rl_umnog;
  RelativeLayout rl_minus;
  RelativeLayout rl_plus;
  RelativeLayout rl_calc;
  RelativeLayout ll_calc;
  /**
   * Установлен каллькулятор или удален
   */
  boolean calcVisible = false;
  String textGet = "";
  /**
   * Left operand and running total: parsed from the field when an operator is stored, and replaced
   * by each calculation in onAction.
   */
  double resSumm = 0;
  int znak = 0; // знак '+' = 1; '-' = 2; '*' = 3; '/' = 4; '=' = 5;
  /**
   * This is the operation onAction applies next. It is set when an operator is stored and reset to
   * 0 after equals.
   */
  int oldZnak = 0; // запоминаем предыдущий знак
  /**
   * It reaches 2 when an operator or equals follows a typed second operand, and that is what makes
   * onAction calculate instead of only storing the field.
   */
  int znakColl = 0; // подсчет количества нажатых знаков;
  /**
   * True while the field shows a value the next digit should replace: after an operator, after a
   * result and after calcClear. Digit and point keys set it back to false.
   */
  boolean actionOn = false;

  /**
   * Only the hide branch of the toggle sets this, just before it calls calcClear, so that the call
   * keeps the field text; calcClear resets it to false.
   */
  boolean calcClosed = false;

  /**
   * Read once in the constructor; it decides whether the pro row is shown.
   */
  private Boolean MY_PRO = false;

  /**
   * Expects non-null views. buildCalc runs here, so when the constructor returns the keypad is
   * already inside root but hidden.
   */
  public ToolCalculator(Context con, LinearLayout rl, EditText sum,
      ImageView calc_sw) {
    context = con;
    root = rl;
    summ = sum;
    calc_on_off = calc_sw;

    mSettings = context.getSharedPreferences(
        context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
    MY_PRO = mSettings.getBoolean(
        context.getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false);

    buildCalc();
  }

  @SuppressWarnings("deprecation")
  void buildCalc() {
    LayoutInflater ltInflater = LayoutInflater.from(context);
    // Inflated without attaching, because it is added to root only at the end of this method,
    // after root has been hidden.
    calc = ltInflater.inflate(R.layout.calculator, root, false);
    tb_0 = (TextView) calc.findViewById(R.id.tb_0);
    tb_1 = (TextView) calc.findViewById(R.id.tb_1);
    tb_2 = (TextView) calc.findViewById(R.id.tb_2);
    tb_3 = (TextView) calc.findViewById(R.id.tb_3);
    tb_4 = (TextView) calc.findViewById(R.id.tb_4);

    tb_5 = (TextView) calc.findViewById(R.id.tb_5);
    tb_6 = (TextView) calc.findViewById(R.id.tb_6);
    tb_7 = (TextView) calc.findViewById(R.id.tb_7);
    tb_8 = (TextView) calc.findViewById(R.id.tb_8);
    tb_9 = (TextView) calc.findViewById(R.id.tb_9);

    tb_zapyataya = (TextView) calc.findViewById(R.id.tb_zapyataya);

    tb_plus = (TextView) calc.findViewById(R.id.tb_plus);
    tb_minus = (TextView) calc.findViewById(R.id.tb_minus);
    tb_umnozhit = (TextView) calc.findViewById(R.id.tb_umnozhit);
    tb_delit = (TextView) calc.findViewById(R.id.tb_delit);

    tb_summ = (TextView) calc.findViewById(R.id.tb_summ);

    ib_del = (ImageView) calc.findViewById(R.id.ib_del);

    tb_act = (TextView) calc.findViewById(R.id.tb_act);

    rl_visible_pro = (LinearLayout) calc.findViewById(R.id.rl_visible_pro);
    bt_top_go = (Button) calc.findViewById(R.id.bt_top_go);

    rl_delit = (RelativeLayout) calc.findViewById(R.id.rl_delit);
    rl_umnog = (RelativeLayout) calc.findViewById(R.id.rl_umnog);
    rl_minus = (RelativeLayout) calc.findViewById(R.id.rl_minus);
    rl_plus = (RelativeLayout) calc.findViewById(R.id.rl_plus);

    rl_calc = (RelativeLayout) calc.findViewById(R.id.rl_calc);
    ll_calc = (RelativeLayout) calc.findViewById(R.id.ll_calc);

    ib_del.setColorFilter(ContextCompat.getColor(context,
        R.color.text_dark_primary));

    tb_0.setOnClickListener(this);
    tb_1.setOnClickListener(this);
    tb_2.setOnClickListener(this);
    tb_3.setOnClickListener(this);
    tb_4.setOnClickListener(this);

    tb_5.setOnClickListener(this);
    tb_6.setOnClickListener(this);
    tb_7.setOnClickListener(this);
    tb_8.setOnClickListener(this);
    tb_9.setOnClickListener(this);

    tb_zapyataya.setOnClickListener(this);

    tb_plus.setOnClickListener(this);
    tb_minus.setOnClickListener(this);
    tb_umnozhit.setOnClickListener(this);
    tb_delit.setOnClickListener(this);

    tb_summ.setOnClickListener(this);

    ib_del.setOnClickListener(this);

    tb_act.setOnClickListener(this);
    // Turns off long-click handling on the amount field.
    summ.setLongClickable(false);

    // Non-pro users see the row holding bt_top_go, which opens ToolPaymentPro.
    if (!MY_PRO) {
      rl_visible_pro.setVisibility(View.VISIBLE);
    } else {
      rl_visible_pro.setVisibility(View.GONE);
    }

    bt_top_go.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(context, ToolPaymentPro.class);
        context.startActivity(intent);
      }
    });

    calc_on_off.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Show branch: disables the field so it cannot be edited by hand, clears it, and hides any
        // open soft keyboard so only the keypad feeds input.
        if (!calcVisible) { // устанавливаем калькулятор

          summ.setEnabled(false);
          root.setVisibility(View.VISIBLE);
          calc_on_off.setImageDrawable(ContextCompat.getDrawable(context,
              R.drawable.calculator_on));
          calcVisible = true;
          summ.setText("");
          InputMethodManager imm = (InputMethodManager) context
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          if (summ != null)
            imm.hideSoftInputFromWindow(summ.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        } else { // убираем калькулятор
          // Hide branch: calcClosed has to be set before calcClear, so the reset keeps the last
          // value in the now editable field.
          summ.setEnabled(true);
          root.setVisibility(View.GONE);
          calc_on_off.setImageDrawable(ContextCompat.getDrawable(context,
              R.drawable.calculator));
          calcVisible = false;
          calcClosed = true;
          calcClear();
        }

      }
    });

    // Root stays hidden until the toggle is tapped.
    root.setVisibility(View.GONE);
    root.addView(calc);

  }

  @Override
  public void onClick(View arg0) {
    // Every key of the keypad ends up here and is chosen by its view id.
    switch (arg0.getId()) {
    case R.id.tb_0:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 0");
      }

      // Same pattern for every digit key. If an operator or result is pending (actionOn), the
      // field is blanked and the highlight dropped so this digit starts a new operand; then the
      // digit is appended and the cursor moved to the end. Example: after 12 and +, pressing 3
      // leaves the field showing 3.
      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "0");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_1:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 1");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "1");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_2:

      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 2");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "2");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_3:

      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 3");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "3");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_4:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 4");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }
      textGet = summ.getText().toString();
      summ.setText(textGet + "4");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_5:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 5");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "5");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_6:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 6");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "6");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_7:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 7");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "7");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_8:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 8");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "8");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_9:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> 9");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      summ.setText(textGet + "9");
      summ.setSelection(summ.getText().length());
      break;

    case R.id.tb_zapyataya:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> ,");
      }

      if (actionOn) {
        summ.setText("");
        actionOn = false;
        actionClear();
      }

      textGet = summ.getText().toString();
      // A point is added only if the text has no '.' after its first character: an empty field
      // becomes 0., 12 becomes 12., and 12.5 is left unchanged.
      if (textGet.indexOf('.') < 1) {
        if (textGet.length() == 0) {
          summ.setText("0.");
        } else {
          summ.setText(textGet + ".");
        }
        summ.setSelection(summ.getText().length());
      }
      break;

    case R.id.tb_act:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> AC");
      }
      // AC resets the stored state and empties the field.
      calcClear();
      break;

    case R.id.tb_delit:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> /");
      }
      // Operator pattern. An empty field is ignored. With no operator pending, this cell is
      // highlighted and znakColl incremented: from 0 it becomes 1 and onAction stores the operand,
      // from 1 it becomes 2 and onAction calculates. Example: 12 + 3 then divide shows 15.00 with
      // divide pending. Pressing the same operator again while it is pending cancels it. A
      // different operator while one is pending swaps the highlight and forces znakColl to 1, so
      // onAction re-stores the field and makes this the pending operation.
      if (summ.getText().length() == 0) {
        // ничего не делаем
      } else if (!actionOn) {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "calc -> / -> 0");
        }
        actionOn = true;
        actionClear();
        rl_delit.setBackgroundColor(ContextCompat.getColor(context,
            R.color.md_lime_100));
        znakColl++;
        znak = 4;
        onAction();
      } else {
        if (znak == 4) {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> / -> 1");
          }
          actionOn = false;
          actionClear();
          znak = 0;
          znakColl = 0;
        } else {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> / -> 2");
          }
          actionClear();
          rl_delit.setBackgroundColor(ContextCompat.getColor(context,
              R.color.md_lime_100));
          znak = 4;
          znakColl = 1;
          onAction();
        }
      }
      break;

    // Same branches as the divide key, with code 2.
    case R.id.tb_minus:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> -");
      }

      if (summ.getText().length() == 0) {
        // ничего не делаем
      } else if (!actionOn) {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "calc -> - -> 0");
        }
        actionOn = true;
        actionClear();
        rl_minus.setBackgroundColor(ContextCompat.getColor(context,
            R.color.md_lime_100));
        znakColl++;
        znak = 2;
        onAction();
      } else {
        if (znak == 2) {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> - -> 1");
          }
          actionOn = false;
          actionClear();
          znak = 0;
          znakColl = 0;
        } else {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> - -> 2");
          }
          actionClear();
          rl_minus.setBackgroundColor(ContextCompat.getColor(context,
              R.color.md_lime_100));
          znak = 2;
          znakColl = 1;
          onAction();
        }
      }
      break;

    // Same branches as the divide key, with code 1.
    case R.id.tb_plus:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> +");
      }
      if (summ.getText().length() == 0) {
        // ничего не делаем
      } else if (!actionOn) {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "calc -> + -> 0");
        }
        actionOn = true;
        actionClear();
        rl_plus.setBackgroundColor(ContextCompat.getColor(context,
            R.color.md_lime_100));
        znakColl++;
        znak = 1;
        onAction();
      } else {
        if (znak == 1) {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> + -> 1");
          }
          actionOn = false;
          actionClear();
          znak = 0;
          znakColl = 0;
        } else {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> + -> 2");
          }
          actionClear();
          rl_plus.setBackgroundColor(ContextCompat.getColor(context,
              R.color.md_lime_100));
          znak = 1;
          znakColl = 1;
          onAction();
        }
      }
      break;

    // Equals ignores actionOn and always increments znakColl. After a stored operator and a typed
    // operand it reaches 2, so onAction applies oldZnak; with nothing stored it is 1, and onAction
    // only re-reads the field. Example: 12 + 3 = shows 15.00.
    case R.id.tb_summ:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> =");
      }
      if (summ.getText().length() == 0) {
        // ничего не делаем
      } else {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "calc -> = -> 0");
        }
        znakColl++;
        znak = 5;
        actionClear();
        onAction();
      }
      break;

    // Same branches as the divide key, with code 3.
    case R.id.tb_umnozhit:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> *");
      }
      if (summ.getText().length() == 0) {
        // ничего не делаем
      } else if (!actionOn) {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "calc -> * -> 0");
        }
        actionOn = true;
        actionClear();
        rl_umnog.setBackgroundColor(ContextCompat.getColor(context,
            R.color.md_lime_100));
        znakColl++;
        znak = 3;
        onAction();
      } else {
        if (znak == 3) {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> * -> 1");
          }
          actionOn = false;
          actionClear();
          znak = 0;
          znakColl = 0;
        } else {
          if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "calc -> * -> 2");
          }
          actionClear();
          rl_umnog.setBackgroundColor(ContextCompat.getColor(context,
              R.color.md_lime_100));
          znak = 3;
          znakColl = 1;
          onAction();
        }
      }
      break;

    case R.id.ib_del:
      if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
        Log.d("MyLogs", "calc -> back");
      }
      textGet = summ.getText().toString();

      // Drops the last character, so 15.00 becomes 15.0; a one-character field becomes empty.
      // actionOn is left as it is.
      if (textGet.length() > 1) {
        textGet = textGet.substring(0, textGet.length() - 1);
        summ.setText(textGet);
        summ.setSelection(summ.getText().length());
      } else {
        summ.setText("");
      }
      break;

    default:
      break;
    }
  }

  /**
   * Below two counted operators it only stores the field as the left operand. From two on it
   * applies oldZnak to resSumm and the field value, shows the result rounded to two places, and
   * then either finishes (equals) or makes the current operator the pending one.
   */
  void onAction() { // Константы
    // 0 - пусто,
    // 1 - +,
    // 2 - -,
    // 3 - *,
    // 4 - /,
    // 5 - =
    double newSumm = 0;

    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
      Log.d("MyLogs", "znakColl = " + znakColl);
    }

    if (znakColl < 2) {
      if (znak == 5) {
        // его не труогаем, иначе не сможем вычислить конечноый
        // результат
        znakColl = 0;
      } else {
        oldZnak = znak;
      }
      // If the text cannot be parsed, resSumm keeps its previous value.
      try {
        resSumm = Double.parseDouble(summ.getText().toString());
      } catch (Exception e) {
        // текст в поле не удалось разобрать как число

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "скрашилось 1");
        }
      }
    } else {
      try {
        newSumm = Double.parseDouble(summ.getText().toString());
      } catch (Exception e) {
        // текст в поле не удалось разобрать как число, берем 0

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
          Log.d("MyLogs", "скрашилось 2");
        }
      }

      BigDecimal res = null;

      if (oldZnak == 1) {
        // знак плюс
        resSumm = resSumm + newSumm;
        // Built from the double and shown with two decimals, half up: 10 / 3 gives 3.333… and the
        // field shows 3.33. resSumm keeps the unrounded value for a chained operator, but after
        // equals the next operator re-reads the rounded text.
        res = new BigDecimal(resSumm);
      } else if (oldZnak == 2) {
        // знак минус
        resSumm = resSumm - newSumm;
        res = new BigDecimal(resSumm);
      } else if (oldZnak == 3) {
        // знак умнгожить
        resSumm = resSumm * newSumm;
        res = new BigDecimal(resSumm);
      } else if (oldZnak == 4) {
        // знак делить
        if (newSumm != 0) {
          resSumm = resSumm / newSumm;
          res = new BigDecimal(resSumm);
        } else {
          // деление на ноль
          calcClear();
        }
      }

      if ((res) != null) {
        summ.setText("" + res.setScale(2, BigDecimal.ROUND_HALF_UP));
      }

      // After equals, actionOn is true, so the next digit replaces the shown result instead of
      // appending to it.
      if (znak == 5) {
        // все работает, нужно скинуть все настройки
        oldZnak = 0;
        znakColl = 0;
        actionOn = true;
      } else {
        // переопределяем знак операции, и ждем следующую
        oldZnak = znak;
      }
    }
  }

  /**
   * Zeroes resSumm, znak and znakColl and sets actionOn, so the next digit replaces the field and
   * the next operator starts a fresh operand.
   */
  void calcClear() {
    if (!calcClosed)
      // очищаем только если не закрыли калькулятор
      summ.setText("");
    calcClosed = false;
    resSumm = 0;
    znak = 0;
    znakColl = 0;
    actionOn = true;
    actionClear();
  }

  /**
   * Returns all four operator cells to the calc_act color. Operator keys call this before
   * highlighting their own cell, so at most one cell stays highlighted.
   */
  void actionClear() {
    rl_delit.setBackgroundColor(ContextCompat.getColor(context,
        R.color.calc_act));
    rl_umnog.setBackgroundColor(ContextCompat.getColor(context,
        R.color.calc_act));
    rl_minus.setBackgroundColor(ContextCompat.getColor(context,
        R.color.calc_act));
    rl_plus.setBackgroundColor(ContextCompat.getColor(context,
        R.color.calc_act));
  }
}
