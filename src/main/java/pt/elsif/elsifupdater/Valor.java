/*
 * Keeps a double in m_value and shows it in an EditText: formatted with grouping and m_numdec
 * decimals while not focused, and as plain digits with '.' as decimal point while focused. When
 * focus is lost, CheckInput parses the text back into m_value with half-even rounding, and
 * FormatValue redraws it and fires onValorChange. With edit-on-alert set, a touch opens a dialog
 * that holds a second Valor; Ok copies its value back and notifies the three listener kinds.
 * Selecting all text and showing the keyboard run 250 ms later through small AsyncTasks.
 */
package pt.elsif.elsifupdater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Valor extends EditText {

    /**
     * Shared by setEnabled and ResetInputType to bring back signed decimal numeric input after
     * SetInputTypeToNull.
     */
    public static int ValorInputType = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    /**
     * Holds the value itself: the text is always derived from it by getFormatedString and read
     * back into it by CheckInput.
     */
    private double m_value = 0;
    /**
     * When true, a touch opens the dialog editor, and gaining focus keeps the formatted text
     * instead of switching to the plain editing form.
     */
    private boolean m_editonalert;
    /**
     * Set to true by onTouchEvent on the Valor created inside the dialog.
     */
    private boolean m_AlertValue;
    /**
     * True only while the dialog's Ok handler runs; FormatValue and getValor check it so listener
     * calls made from that handler neither re-parse the text nor fire onValorChange again.
     */
    private boolean m_onRetAlert;

    private int m_numdec = 4; // Número de dígitos decimais
    private String m_decsep = "";
    private String m_thousep = "";

    /**
     * In this class it is only stored and returned.
     */
    private boolean m_AllowSave = false;

    /**
     * Assigned at the end of Init; the anonymous listeners use it to reach this field once events
     * arrive.
     */
    private Valor thisInstance;

    /**
     * Non-null while a dialog is open, so further touches do not open a second one; Ok, Cancel and
     * cancelling the dialog each set it back to null.
     */
    private AlertDialog.Builder alertbuilder;

    private onValorAlertWithTagListener onValorWithTagAlert = null;
    private onValorChangedListener onValorChange = null;
    private onValorAlertListener onValorAlert = null;

    public Valor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    public Valor(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public Valor(Context context) {
        super(context);
        Init();
    }

    /** Define se é permitido gravar
     * @param _value Impede ou permite gravar
     */
    public void setAllowSave(boolean _value) {
        m_AllowSave = _value;
    }

    /** Diz se é permitido gravar
     * return Diz se pode/não pode gravar
     */
    public boolean getAllowSave() {
        return m_AllowSave;
    }

    public void setOnValorChangedListener(onValorChangedListener onvalorchanged) {
        onValorChange = onvalorchanged;
    }

    public void setOnValorAlertListener(onValorAlertListener onvalorchanged) {
        onValorAlert = onvalorchanged;
    }

    public void setOnValorAlertWithTagListener(onValorAlertWithTagListener onvalorchanged) {
        onValorWithTagAlert = onvalorchanged;
    }
    
    /** Função de primeira linha designada para a preparação inicial
     * da instancia da classe
     */
    private void Init() {
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // The separators are read once here from the default locale and are used both to strip
        // formatting and to parse input.
        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.getDefault());
        m_thousep = String.valueOf(s.getGroupingSeparator()); // Receber o separador de milhares definido do dispositivo
        m_decsep = String.valueOf(s.getDecimalSeparator()); // Receber o separador de casas decimais definido do dispositivo

        // The text is treated as formatted only when it has both separators. With en-US,
        // "1,234.5000" is turned into "1234.5000" and the long press is consumed. A value under
        // 1000 such as "12.5000" has no grouping separator, so the default long-press handling
        // runs.
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String teststring = getEditableText().toString();
                boolean containsvalor = (teststring.contains(m_thousep) && teststring.contains(m_decsep));
                if (containsvalor) {
                    PreparaTextoInput();
                    return true; // Consumimos o evento!
                }
                return false;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    // In alert mode the field is never edited inline, so only the formatted text
                    // is refreshed.
                    if (m_editonalert) {
                        setText(getFormatedString());
                        return;
                    }

                    PreparaTextoInput();
                    // selectAll runs 250 ms later in onPostExecute, on the UI thread, after the
                    // focus change has been handled.
                    new SelCtrl().execute(thisInstance);

                } else { // Perdeu o foco
                    // On leaving the field the typed text becomes m_value and is redrawn. If
                    // anything throws, setValor redraws the last stored value.
                    try {
                        CheckInput();
                        FormatValue(true);
                    } catch (Exception e) {
                        setValor(m_value);
                    }
                }
            }
        });

        // Shows 0 with the default 4 decimals, for example "0.0000". No listener can be set yet,
        // so no event fires.
        FormatValue(true);

        thisInstance = this;
    }

    /**
     * Same parse-and-format step as losing focus, so it fires onValorChange; any exception is
     * silently dropped.
     */
    public void RefreshValor() {
        try {
            CheckInput();
            FormatValue(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // TYPE_NULL stops the soft keyboard from opening on a disabled field. The input type is
        // set before super.setEnabled.
        if (!value) {
            SetInputTypeToNull();
        } else {
            setInputType(ValorInputType);
        }
        super.setEnabled(value);
    }

    public void SetInputTypeToNull() {
        setInputType(InputType.TYPE_NULL);
    }

    public void ResetInputType() {
        // Keeps onTouchEvent from bringing back numeric input on a disabled field.
        if (!isEnabled()) return;
        setInputType(ValorInputType);
    }

    /**
     * When false and alert mode is on, touches are refused outright.
     */
    private boolean mEnabled_EditonAlert = true;

    public void setEnabled_EditOnAlert(boolean value) {
        mEnabled_EditonAlert = value;
    }

    public boolean getEnabled_EditOnAlert() {
        return mEnabled_EditonAlert;
    }

    public void setEditOnAlert(boolean value) {
        m_editonalert = value;
    }

    public boolean getEditOnAlert() {
        return m_editonalert;
    }

    public void setAlertValue(boolean value) {
        m_AlertValue = value;
    }

    public boolean getAlertValue() {
        return m_AlertValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Opens the dialog only in alert mode and only when none is already open.
        if (m_editonalert && alertbuilder == null) {

                if (!mEnabled_EditonAlert) {
                    // The touch is not consumed, and super.onTouchEvent is not called.
                    return false;
                }


            alertbuilder = new AlertDialog.Builder(getContext());


            // The editor is a new Valor that is not in alert mode, so it edits inline and parses
            // its own text.
            final Valor val = new Valor(getContext());

            val.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    new SelCtrl().execute(val);
                    return false;
                }

            });

            val.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    new SelCtrl().execute(val);
                }
            });

            // The decimals are copied before setValor so that the first formatting of the editor
            // already uses them.
            val.setNumDec(m_numdec);

            alertbuilder.setView(val);
            val.ResetInputType();
            val.setValor(thisInstance.m_value);
            val.setAlertValue(true);

            // The tag is captured when the dialog opens, so onValorAlertWithTag gets that tag even
            // if it changes before Ok.
            final Object tag = thisInstance.getTag();

            alertbuilder.setMessage("Introduza o Valor:");

            alertbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_onRetAlert = true;
                    // getValor on the editor re-parses its text if it still has focus, so digits
                    // typed without leaving the field are kept.
                    thisInstance.m_value = val.getValor();
                    // setText is used instead of FormatValue, so onValorChange fires exactly once,
                    // on the next line.
                    thisInstance.setText(thisInstance.getFormatedString());
                    if (thisInstance.onValorChange != null) thisInstance.onValorChange.onValorChanged(thisInstance);
                    if (thisInstance.onValorAlert != null) {
                        thisInstance.onValorAlert.onValorAlert(val.getValor());
                    }
                    if (thisInstance.onValorWithTagAlert != null) {
                        thisInstance.onValorWithTagAlert.onValorAlertWithTag(val.getValor(), tag);
                    }
                    m_onRetAlert = false;
                    // Clearing the builder lets the next touch open a fresh dialog.
                    alertbuilder = null;
                }
            });

            alertbuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertbuilder = null;
                }
            });

            alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alertbuilder = null;
                }
            });

            AlertDialog alertDialog = alertbuilder.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // The keyboard request is delayed 250 ms after the dialog is shown.
                    new ShowKeyboard().execute(val);
                }
            });

            alertDialog.show();

        }
        // Undoes an earlier SetInputTypeToNull on touch; ResetInputType leaves disabled fields
        // alone.
        if (getInputType() == InputType.TYPE_NULL) {
            ResetInputType();
        }
        // Even in alert mode the touch still reaches the normal EditText handling.
        return super.onTouchEvent(event);
    }

    /** Valida o input do utilizador, verificando se formato do mesmo é adequado
     */
    private void CheckInput() {
        // Empty or blank text gives 0.
        String teststr = getEditableText().toString().trim();
        if (!teststr.equals("")) {
            try {
                // Em edição o ponto é o separador decimal: o de milhares só se retira do texto formatado
                if (!m_thousep.equals(".") || teststr.contains(m_decsep) || teststr.equals(getFormatedString())) {
                    // For example, with de-DE the separators are "." and ",". The formatted
                    // "1.234,5000" contains "," so its dots are stripped, while the typed "12.5"
                    // keeps its dot and is read as 12.5.
                    teststr = teststr.replace(m_thousep, "");
                }
                // Double only accepts '.' as the decimal point.
                teststr = teststr.replace(m_decsep, ".");
                // Arredondar a comprimentos variáveis
                if (teststr.contains(".") && teststr.length() > 1) {
                    String tstr = teststr.substring(teststr.indexOf(".") + 1); // Subtrair casas decimais de forma a ter só casas decimais
                    // If there are more decimals than m_numdec and the last digit is 5, a 1 is
                    // appended so the half-even step rounds up. With m_numdec 2, "2.125" becomes
                    // "2.1251" and gives 2.13; half-even alone would give 2.12.
                    if (tstr.length() > m_numdec) { // Verificação do número de casas decimais
                        String lchar = teststr.substring(teststr.length() - 1, teststr.length());
                        if (lchar.equals("5")) {
                            // Forçar alterações
                            teststr += "1";
                        }
                    }
                }
                // Text Double cannot read, for example a lone "-", throws, and the catch sets 0.
                m_value = new Double(teststr);
            } catch (Exception e) {
                m_value = 0;
                e.printStackTrace();
            }
        } else {
            m_value = 0;
        }
        // Arredondar por Half Even
        BigDecimal bd = new BigDecimal(m_value).setScale(m_numdec, RoundingMode.HALF_EVEN);
        m_value = bd.doubleValue();
    }

    /** Função que prepara o texto editável, no input do utilizador para ficar do modo
     * necessário para poder ser tratado
     */
    private void PreparaTextoInput() {
        // Reverter formatação -> Ponto como separador decimal // Sem separador de milhares
        String teststr = getEditableText().toString();
        // A zero value gives an empty field, so the user types from scratch.
        if (m_value == 0) {
            teststr = "";
            setText(teststr);
            return;
        }
        // The grouping separator must be removed before the decimal separator becomes '.'. For
        // de-DE the reverse order would turn "1.234,5" into "1234.5" and then strip that new dot.
        teststr = teststr.replace(m_thousep, "");
        teststr = teststr.replace(m_decsep, ".");
        setText(teststr);
    }

    private String getFormatedString() {
        // "%," groups thousands and the precision comes from m_numdec. For example, with 2
        // decimals 1234.5 gives "1,234.50" in en-US.
        return String.format("%,." + m_numdec + "f", m_value);
    }

    /** Função que formata o valor que esta guardado na variável interna, mostrando no EditText o valor formatado.
     * @param firejavaevent Permite, ou não, que o evento onValorChange seja disparado
     */
    private void FormatValue(boolean firejavaevent) {
        // Efectuar formatação
        try {
            setText(getFormatedString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Prevencão de chamadas desnecessárias
        if (!m_onRetAlert && firejavaevent) if (onValorChange != null) onValorChange.onValorChanged(this);
    }

    public int getNumDec() {
        return m_numdec;
    }

    public void setNumDec(final int value) {
        m_numdec = value;
        // Only the display changes: m_value keeps its old precision until the next CheckInput. A
        // stored 1.2346 shows "1.23" after setNumDec(2), but stays 1.2346.
        FormatValue(true);
    }

    /** Função que retorna o valor associado ao Valor (método overload porque em certos momentos é-lhe necessário
     * actualizar o valor)
     * @return double que está dentro da classe
     */
    public double getValor() {
        // Prevenir chamadas excessivas
        if (hasFocus() && !m_onRetAlert) {
            // While focused, the text may hold unparsed typing. It is parsed and redrawn
            // formatted, with no event, so calling this during editing replaces the user's text.
            CheckInput();
            FormatValue(false);
        }
        return m_value;
    }

    /** Função que retorna o valor associado ao Valor
     * @return double que está dentro da classe
     */
    public double getValor(boolean refresh_in_focus) {
        // Prevenir chamadas excessivas, somente a onde desejadas
        if (refresh_in_focus && hasFocus() && !m_onRetAlert) {
            // With false, or without focus, the stored value is returned untouched.
            CheckInput();
            FormatValue(false);
        }
        return m_value;
    }

    /** Função que recebe o double e guarda internamente o mesmo, accionando o evento onValorChange
     * @param _value Double a guardar
     */
    public void setValor(double _value) {
        // The value is stored unrounded, and only the display uses m_numdec decimals. If the field
        // is focused, it is then switched to the editing form, or emptied for 0.
        m_value = _value;
        FormatValue(true);
        if (hasFocus()) PreparaTextoInput();
    }

    public interface onValorChangedListener {
        /**
         * Gets the view that changed; its value is read through getValor.
         */
        public void onValorChanged(View v);
    }

    public interface onValorAlertListener {
        /**
         * Gets the value confirmed with Ok in the dialog.
         */
        public void onValorAlert(double value);
    }

    public interface onValorAlertWithTagListener {
        /**
         * Also gets the tag this field had when the dialog opened.
         */
        public void onValorAlertWithTag(double value, Object tag);
    }

    /**
     * Waits 250 ms on a background thread, then onPostExecute on the UI thread asks the input
     * method to show the keyboard for the given Valor.
     */
    private class ShowKeyboard extends AsyncTask<Valor, Void, Void> {

        private Valor mValorSel;

        @Override
        protected Void doInBackground(Valor... params) {
            mValorSel = params[0];
            try {
                Thread.sleep(250);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            InputMethodManager imm = (InputMethodManager) mValorSel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mValorSel, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Same 250 ms delay, then selects all text of the given Valor on the UI thread.
     */
    private class SelCtrl extends AsyncTask<Valor, Void, Void> {

        private Valor mValorSel;

        @Override
        protected Void doInBackground(Valor... params) {
            mValorSel = params[0];
            try {
                Thread.sleep(250);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mValorSel.selectAll();
        }
    }

}
