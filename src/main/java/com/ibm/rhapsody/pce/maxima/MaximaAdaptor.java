/*
 * Runs Maxima as an external process and drives it over its standard input and output to solve
 * algebraic and differential constraint systems, optimize with the simplex package, check results
 * against bounds and constraints, and produce gnuplot scripts. A nested statechart starts the
 * process when it leaves its initial state, runs execute() on evExecute, restarts on evCancel and
 * quits on evTerminate. Every method shares reader, writer and process: a command ending in ";"
 * yields one "(%o" reply that exactly one getOutput call must consume, while a "$" command prints
 * none. reset() must run first, because it defines the pce helper functions that later commands
 * call.
 */
package com.ibm.rhapsody.pce.maxima;

import com.ibm.rational.rhapsody.oxf.RiJEvent;
import com.ibm.rational.rhapsody.oxf.RiJEventConsumer;
import com.ibm.rational.rhapsody.oxf.RiJMainThread;
import com.ibm.rational.rhapsody.oxf.RiJThread;
import com.ibm.rational.rhapsody.oxf.states.RiJStateReactive;
import com.ibm.rhapsody.pce.core.AESolveError;
import com.ibm.rhapsody.pce.core.CASAdaptor;
import com.ibm.rhapsody.pce.core.CASInitializationError;
import com.ibm.rhapsody.pce.core.CASNotReadyError;
import com.ibm.rhapsody.pce.core.CommandKind;
import com.ibm.rhapsody.pce.core.ConstraintViolationError;
import com.ibm.rhapsody.pce.core.DESolveError;
import com.ibm.rhapsody.pce.core.DirectionKind;
import com.ibm.rhapsody.pce.core.IDependentVariable;
import com.ibm.rhapsody.pce.core.IIndependentVariable;
import com.ibm.rhapsody.pce.core.IPCEData;
import com.ibm.rhapsody.pce.core.IPCELConstraint;
import com.ibm.rhapsody.pce.core.IUnifiedVariable;
import com.ibm.rhapsody.pce.core.IVariable;
import com.ibm.rhapsody.pce.core.InitialConditionError;
import com.ibm.rhapsody.pce.core.Logger;
import com.ibm.rhapsody.pce.core.NoSolutionError;
import com.ibm.rhapsody.pce.core.PCEData;
import com.ibm.rhapsody.pce.core.PCEWarning;
import com.ibm.rhapsody.pce.core.TypeKind;
import com.ibm.rhapsody.pce.core.Variable;
import com.ibm.rhapsody.pce.core.evCancel;
import com.ibm.rhapsody.pce.core.evExecute;
import com.ibm.rhapsody.pce.core.evFatalError;
import com.ibm.rhapsody.pce.core.evTerminate;
import com.ibm.rhapsody.pce.maxima.parser.MaximaLexer;
import com.ibm.rhapsody.pce.maxima.parser.MaximaParser;
import com.ibm.rhapsody.pce.maxima.parser.ast.IExpression;
import com.ibm.rhapsody.pce.maxima.visitors.MaximaResultVisitor;
import com.ibm.rhapsody.pce.maxima.visitors.MaximaVisitor;
import com.ibm.rhapsody.pce.maxima.visitors.PCELResultVisitor4Maxima;
import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Adds Maxima-specific command generation to the core adaptor; the statechart in Reactive owns the
 * lifecycle and decides when initializeCAS, execute and finalizeCAS run.
 */
public class MaximaAdaptor extends CASAdaptor {

    /**
     * Generated state machine with three states: initial, ready and the termination state. The
     * current state lives in the outer fields rootState_active and rootState_subState, which move
     * together on every entry, so isIn and dispatch read the same value.
     */
    public class Reactive extends RiJStateReactive {
        /**
         * Runs the statechart on the shared main thread; the adaptor's own constructor passes its
         * private thread instead.
         */
        public Reactive() {
            this(RiJMainThread.instance());
        }

        public Reactive(RiJThread p_thread) {
            super(p_thread);
            // Both state fields start at OMNO_STATE, so no state handler matches until
            // rootState_entDef enters initial.
            initStatechart();
        }

        /**
         * True only for the leaf state currently entered; OMNO_STATE matches before the start and
         * after rootState_exit.
         */
        public boolean isIn(int state) {
            if (MaximaAdaptor.this.rootState_subState == state)
                return true;
            return false;
        }

        /**
         * Reports every state as completed, whatever the argument.
         */
        public boolean isCompleted(int state) {
            return true;
        }

        // Configuration : rootState
        public static final int OMNO_STATE = 0;

        // Configuration : rootState.ready
        public static final int OMready = 2;

        // Configuration : rootState.initial
        public static final int OMinitial = 3;

        // Configuration : rootState.terminationstate_8
        public static final int OMterminationstate_8 = 1;

        /**
         * Default entry of the whole chart: runs the empty root entry action, then enters initial,
         * whose completion transition leads on to ready.
         */
        public void rootState_entDef() {
            {
                rootState_enter();
                rootStateEntDef();
            }

        }

        /**
         * Routes the current event to the handler of the active state. Each handler returns 0
         * after taking a transition and otherwise returns the -3 it started with; the same -3
         * comes back when no state is active.
         */
        public int rootState_dispatchEvent(short id) {
            int res = -3;

            switch (MaximaAdaptor.this.rootState_active) {
                case OMterminationstate_8:
                    res = terminationstate_8_takeEvent(id);
                    break;
                case OMready:
                    res = ready_takeEvent(id);
                    break;
                case OMinitial:
                    res = initial_takeEvent(id);
                    break;
                default:
                    // Shouldn't Happen.
                    break;
            }

            return res;
        }

        protected void initStatechart() {
            MaximaAdaptor.this.rootState_active = OMNO_STATE;

            MaximaAdaptor.this.rootState_subState = OMNO_STATE;
        }

        /**
         * Both state fields are set before the entry action runs, so code called from readyEnter
         * already sees OMready.
         */
        public void ready_enter() {
            {
                {
                    MaximaAdaptor.this.rootState_subState = OMready;
                    MaximaAdaptor.this.rootState_active = OMready;
                }

                readyEnter();
            }

        }

        public void terminationstate_8_entDef() {
            {
                terminationstate_8_enter();
            }

        }

        /**
         * Leaves ready for the termination state without calling finalizeCAS, so Maxima gets no
         * quit command; the termination entry action then stops the thread.
         */
        public int readyTakeevFatalError() {
            int res = -3;

            {
                ready_exit();
                terminationstate_8_entDef();
                res = 0;
            }

            return res;
        }

        /**
         * Only the completion event triggers a transition out of initial; every other event leaves
         * -3.
         */
        public int initial_takeEvent(short id) {
            int res = -3;

            // Null (completion) event
            if (event.isTypeOf(-1L)) {
                {
                    res = initialTakeNull();
                }

            }
            return res;
        }

        public int rootState_takeEvent(short id) {
            int res = -3;

            return res;
        }

        /**
         * pushNullConfig is balanced by popNullConfig in initial_exit, and it runs before the
         * state fields change.
         */
        public void initial_enter() {
            {
                pushNullConfig();
                {
                    MaximaAdaptor.this.rootState_subState = OMinitial;
                    MaximaAdaptor.this.rootState_active = OMinitial;
                }

                initialEnter();
            }

        }

        /**
         * Goes back to initial, whose completion transition calls initializeCAS again, so a new
         * Maxima process is launched after a cancel.
         */
        public int readyTakeevCancel() {
            int res = -3;

            {
                ready_exit();
                initial_entDef();
                res = 0;
            }

            return res;
        }

        public void ready_entDef() {
            {
                ready_enter();
            }

        }

        public void terminationstate_8_exit() {
            {
                terminationstate_8Exit();
            }

        }

        public void rootState_enter() {
            rootStateEnter();
        }

        public void rootStateEnter() {
        }

        public void initialEnter() {
            System.out.println("initial - entry");
        }

        /**
         * Stops the statechart's thread, so no further events are processed once this state is
         * entered.
         */
        public void terminationstate_8Enter() {
            System.out.println("CASAdaptor.terminationstate_8Enter()");
            getThread().stop();
        }

        public void terminationstate_8_enter() {
            {
                {
                    MaximaAdaptor.this.rootState_subState = OMterminationstate_8;
                    MaximaAdaptor.this.rootState_active = OMterminationstate_8;
                }

                terminationstate_8Enter();
            }

        }

        /**
         * Sends quit to Maxima through finalizeCAS after leaving ready and before entering the
         * termination state, which then stops the thread.
         */
        public int readyTakeevTerminate() {
            int res = -3;

            {
                ready_exit();
                MaximaAdaptor.this.finalizeCAS();
                terminationstate_8_entDef();
                res = 0;
            }

            return res;
        }

        /**
         * Self-transition on ready: the exit action runs, then execute() does the whole evaluation
         * synchronously on the statechart thread, then ready is entered again. Later events wait
         * until execute returns.
         */
        public int readyTakeevExecute() {
            int res = -3;

            {
                ready_exit();
                MaximaAdaptor.this.execute();
                ready_entDef();
                res = 0;
            }

            return res;
        }

        /**
         * Exits whichever leaf rootState_subState records, then clears that field;
         * rootState_active keeps its last value.
         */
        public void rootState_exit() {
            switch (MaximaAdaptor.this.rootState_subState) {
                case OMterminationstate_8:
                    terminationstate_8_exit();
                    break;
                case OMready:
                    ready_exit();
                    break;
                case OMinitial:
                    initial_exit();
                    break;
                default:
                    // Shouldn't occur
                    break;
            }

            MaximaAdaptor.this.rootState_subState = OMNO_STATE;

            rootStateExit();
        }

        public void rootStateEntDef() {
            initial_entDef();
        }

        public void initial_exit() {
            {
                popNullConfig();
                initialExit();
            }

        }

        public void readyEnter() {
            System.out.println("ready - entry");
        }

        public void terminationstate_8Exit() {
        }

        public void readyExit() {
            System.out.println("ready - exit");
        }

        public int terminationstate_8_takeEvent(short id) {
            int res = -3;

            return res;
        }

        public void rootStateExit() {
        }

        /**
         * Completion transition out of initial: the exit runs first, then initializeCAS starts
         * Maxima, then ready is entered. If the start fails, initializeCAS generates evFatalError,
         * which ready_takeEvent then turns into a transition to the termination state.
         */
        public int initialTakeNull() {
            int res = -3;

            {
                initial_exit();
                MaximaAdaptor.this.initializeCAS();
                ready_entDef();
                res = 0;
            }

            return res;
        }

        public void initialExit() {
            System.out.println("initial - exit");
        }

        /**
         * The tests run in this order and the first matching event type wins; an event of any
         * other type leaves -3 and changes nothing.
         */
        public int ready_takeEvent(short id) {
            int res = -3;

            // Event ids: fatal error, cancel, execute, terminate
            if (event.isTypeOf(evFatalError.evFatalError_id)) {
                {
                    res = readyTakeevFatalError();
                }

            }
            else if (event.isTypeOf(evCancel.evCancel_id)) {
                {
                    res = readyTakeevCancel();
                }

            }
            else if (event.isTypeOf(evExecute.evExecute_id)) {
                {
                    res = readyTakeevExecute();
                }

            }
            else if (event.isTypeOf(evTerminate.evTerminate_id)) {
                {
                    res = readyTakeevTerminate();
                }

            }
            return res;
        }

        public void ready_exit() {
            {
                readyExit();
            }

        }

        public void initial_entDef() {
            {
                initial_enter();
            }

        }
    }

    /**
     * The statechart that drives this adaptor; the delegating methods below route events, timeouts
     * and state queries to it.
     */
    public Reactive reactive;

    public RiJThread getThread() {
        return reactive.getThread();
    }

    public void schedTimeout(long delay, long tmID, RiJStateReactive reactive) {
        getThread().schedTimeout(delay, tmID, reactive);
    }

    public void unschedTimeout(long tmID, RiJStateReactive reactive) {
        getThread().unschedTimeout(tmID, reactive);
    }

    public boolean isIn(int state) {
        return reactive.isIn(state);
    }

    public boolean isCompleted(int state) {
        return reactive.isCompleted(state);
    }

    public RiJEventConsumer getEventConsumer() {
        return reactive;
    }

    public void gen(RiJEvent event) {
        reactive._gen(event);
    }

    public void queueEvent(RiJEvent event) {
        reactive.queueEvent(event);
    }

    /**
     * Cancels on m_thread, the thread the constructor creates, which is also the thread the
     * statechart runs on.
     */
    public void cancelEvent(RiJEvent event) {
        m_thread.cancelEvent(event);
    }

    public int takeEvent(RiJEvent event) {
        return reactive.takeEvent(event);
    }

    public void run() {
        m_thread.run();
    }

    /**
     * Starts m_thread with this adaptor; startBehavior calls this only after the statechart has
     * started.
     */
    public void start() {
        m_thread.start(this);
    }

    /**
     * The thread given here goes only to the superclass. m_thread and the statechart use a new
     * thread named "MaximaAdaptor", so events are processed there.
     */
    public MaximaAdaptor(RiJThread p_thread) {
        super(p_thread);

        m_thread = new RiJThread("MaximaAdaptor");

        reactive = new Reactive(m_thread);
    }

    /**
     * Answers a sign question that Maxima asks during evaluation by showing a choice dialog and
     * writing the picked word back as the next input. Returns false when the line is not a
     * recognized question or the write fails, and getOutput then gives up on the reply.
     */
    private boolean ask(String line) {
        String IS = "Is";
        // The three-way question is matched with or without a comma before "or zero?": a line
        // ending in the comma-less form expects that form, otherwise the comma form is expected.
        // Both forms offer the same three answers.
        String QUESTION_PNZ = line.endsWith("negative or zero?") ? "positive, negative or zero?" : "positive, negative, or zero?";
        Object[] OPTIONS_PNZ = { "positive", "negative", "zero" };
        String QUESTION_PN = "positive or negative?";
        Object[] OPTIONS_PN = { "positive", "negative" };

        Object[] options = null;
        String expression = null;
        String question = "";
        // The question may follow Maxima's input label, e.g. "(%i12) Is x2 positive, negative or zero?".
        line = line.substring(Math.max(0, line.indexOf(IS)));
        // indexOf finds the first "Is" in the line. When there is none, Math.max keeps the whole
        // line, and this test then fails.
        if (!line.startsWith(IS)) {
            return false;
        }
        // Worked example: "Is x2 positive, negative or zero?" ends with the three-way form, so
        // expression becomes " x2 ", the text between "Is" and the question, spaces included.
        if (line.endsWith(QUESTION_PNZ)) {
            options = OPTIONS_PNZ;
            expression = line.substring(IS.length(), line.length() - QUESTION_PNZ.length());
            question = QUESTION_PNZ;
        }
        else if (line.endsWith(QUESTION_PN)) {
            options = OPTIONS_PN;
            expression = line.substring(IS.length(), line.length() - QUESTION_PN.length());
            question = QUESTION_PN;
        }
        else {
            return false;
        }

        // The dialog shows the expression in constraint-language form, as converted by cas2pcel;
        // the question wording stays unchanged.
        String pcel = cas2pcel(expression);
        String answer = null;
        answer = (String) JOptionPane.showInputDialog(null, "Is " + pcel + " " + question, "Question", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // A closed or cancelled dialog returns null, and the first option, "positive", is sent
        // instead, so Maxima always receives an answer.
        if (answer == null) {
            answer = (String) options[0];
        }

        try {
            // The answer goes out as a complete statement ending in ";" and is flushed so Maxima
            // can continue; getOutput then keeps reading until the "(%o" line.
            writer.write(answer);
            writer.write(";");
            writer.newLine();
            writer.flush();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Queues "name:pceround(value)$" without a newline or flush. The "$" suppresses Maxima's
     * reply, so no getOutput follows, and the text reaches Maxima with the next flushed write.
     * Example: x3 with value 2.000000001 becomes x3:pceround(2.000000001)$, and pceround turns it
     * into 2 because it lies within pceepsilon (1e-8) of its floor.
     */
    protected boolean assignValue(IUnifiedVariable iuv) {
        boolean success = true;

        try {
            String cmd = iuv.getName() + ":pceround(" + iuv.getValue() + ")$";
            writer.write(cmd);
            printlnOnExportWriter(cmd);
        }
        catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Substitutes the known values into the equation list. With assignFirst, the definition list
     * exps becomes exps0, which optimize uses; otherwise the slack-free solutions exps2 become
     * result, which solveAEs uses. Example: fixed t=5 and values x1=2, x2=3 give
     * exps0:ev(exps,[t:5,x1:2,x2:3]);.
     */
    protected boolean assignValues4AEs(boolean assignFirst) {
        boolean success = true;

        try {
            StringBuffer buf = new StringBuffer();
            if (assignFirst) {
                buf.append("exps0:ev(exps,[");
            }
            else {
                buf.append("result:ev(exps2,[");
            }
            boolean isFirst = true;

            IPCEData data = getEvaluator().getPceData();

            // Set t
            IVariable time = data.getTime();
            // Time is substituted only when it is fixed and has a value. It goes first, so isFirst
            // is cleared here to put a comma before the next entry.
            if (time.getCommandKind() == CommandKind.FIX && time.getValue() != null) {
                isFirst = false;
                IUnifiedVariable uvt = time.getUnifiedVariable();
                buf.append(uvt.getName() + ":" + uvt.getValue());
            }

            // Set IUnifiedVariable's values
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while (iuv.hasNext()) {
                IUnifiedVariable uv = iuv.next();
                // Variables without a value stay symbolic in the result; when none has a value,
                // the command becomes ev(exps,[]) or ev(exps2,[]).
                if (uv.getValue() == null) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    buf.append(",");
                }
                buf.append(uv.getName() + ":" + uv.getValue());
            }
            buf.append("]);");

            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            // The reply is read to keep requests and replies in step. It is only logged, not
            // checked, so a Maxima error here still returns true.
            String output = getOutput();

            // Dump
            Logger.log("(%o) " + output);
            printlnOnExportWriter();
        }
        catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Aborts the running Maxima process by destroying it and closing its streams, without sending
     * quit. Any exception is printed, for example when no process was started and the fields are
     * null, and super.cancel() runs either way. Afterwards reader, writer and process are null
     * only if every close succeeded.
     */
    public void cancel() {
        System.out.println("MaximaAdaptor.cancel() - begin");

        try {
            process.destroy();

            process.getErrorStream().close();
            process.getInputStream().close();
            process.getOutputStream().close();

            reader.close();
            writer.close();
            reader = null;
            writer = null;
            process = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.cancel();

        System.out.println("MaximaAdaptor.cancel() - end");
    }

    /**
     * Converts a Maxima expression to constraint-language text by parsing it and visiting the tree
     * with MaximaResultVisitor. Returns null for null or empty input, for a swallowed parse or
     * visitor exception, for a tree that is not an IExpression, and when the visitor marks the
     * result invalid.
     */
    protected String cas2pcel(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }

        String transformedValue = null;
        try {
            // Parse an expression
            MaximaLexer lexer = new MaximaLexer(value.toCharArray(), "");
            MaximaParser parser = new MaximaParser(lexer.getILexStream());
            lexer.lexer(parser.getIPrsStream());
            Object ast = parser.parser();
            if (ast != null && ast instanceof IExpression) {
                MaximaResultVisitor visitor = new MaximaResultVisitor();
                Object result = ((IExpression) ast).accept(visitor);
                if (visitor.getIsValid()) {
                    transformedValue = result.toString();
                }
            }
        }
        catch (Exception e) {
        }

        return transformedValue;
    }

    /**
     * Only warns: the names of all non-fixed integer variables are joined with commas (for example
     * x1,x4) and written as a comment into the export file, and one PCEWarning is added. The
     * optimization itself still runs.
     */
    public void check4optimize() {
        PCEData data = (PCEData) getEvaluator().getPceData();

        StringBuffer buf = new StringBuffer();

        // Collect the non-fixed integer variables
        ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
        while (iuv.hasNext()) {
            IUnifiedVariable uv = iuv.next();
            String variableName = uv.getName();
            if (uv.getCommandKind() != CommandKind.FIX && uv.getTypeKind() == TypeKind.INTEGER) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(variableName);
            }
        }
        if (buf.length() > 0) {
            printlnOnExportWriter("/* Warning: Maxima cannot minimize/maximize integer variables: " + buf.toString() + " */");
            getEvaluator().addError(new PCEWarning("Maxima cannot minimize/maximize integer variables"));
        }
    }

    /**
     * Checks the current values against the model. For each valued variable it assigns the rounded
     * value in Maxima, checks its number type, and checks the min and max of every member
     * Variable; it then checks each enabled inequality constraint. Results are stored on the
     * Variables and constraints, and all checks run even after one fails. Returns true only if
     * none failed; an exception returns false.
     */
    protected boolean checkConstraints() {
        boolean success = true;
        try {
            printlnOnExportWriter("/* Check constraints. */");

            IPCEData data = getEvaluator().getPceData();

            // Check variable types and min/max values
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while (iuv.hasNext()) {
                IUnifiedVariable uv = iuv.next();
                if (uv.getValue() == null) {
                    continue;
                }

                // Assign the value
                if (!assignValue(uv)) {
                    System.out.println("!assignValue(uv)");
                    return false;
                }

                // Check if the value is correct number type
                TypeKind typeKind = uv.getTypeKind();
                // A type kind outside the four listed leaves isValidType false and sends no query.
                // That marks non-implicit Variables invalid but does not clear success.
                boolean isValidType = true;
                StringBuffer buf = new StringBuffer();
                if (typeKind == TypeKind.INTEGER) {
                    buf.append("pceintegerp(");
                }
                else if (typeKind == TypeKind.REAL) {
                    buf.append("pcerealp(");
                }
                else if (typeKind == TypeKind.COMPLEX) {
                    buf.append("pcecomplexp(");
                }
                else if (typeKind == TypeKind.BOOLEAN) {
                    buf.append("pcebooleanp(");
                }
                else {
                    isValidType = false;
                }
                if (isValidType) {
                    buf.append(uv.getName());
                    buf.append(");");

                    writer.write(buf.toString());
                    writer.newLine();
                    writer.flush();

                    // Dump
                    printlnOnExportWriter(buf.toString());

                    String strP = getOutput();
                    // parseBoolean accepts only "true", in any case, so a null reply, an error
                    // message or "unknown" all count as a wrong type.
                    isValidType = Boolean.parseBoolean(strP);
                    if (!isValidType) {
                        success = false;
                    }
                }

                // Check min and max values
                ListIterator<Variable> iv = uv.getVariable();
                while (iv.hasNext()) {
                    Variable v = iv.next();
                    // IMPLICIT Variables are always marked valid in type, whatever the unified
                    // variable's check gave.
                    v.setIsValidType(v.getTypeKind() == TypeKind.IMPLICIT || isValidType); //$NON-NLS-1$

                    // Check if the value is greater than the min value
                    boolean isValidMin = true;
                    String min = v.getMin4cas();
                    if (min != null) {
                        String cmd = "is(" + uv.getName() + ">=" + min + ");";
                        writer.write(cmd);
                        writer.newLine();
                        writer.flush();
                        // Dump
                        printlnOnExportWriter(cmd);
                        String strIs = getOutput();
                        try {
                            // Only the exact reply "false" fails the bound, so "true" and
                            // "unknown" pass. A null reply makes equals throw, which the empty
                            // catch absorbs, leaving isValidMin true.
                            isValidMin = !strIs.equals("false");
                        }
                        catch (Exception ex) {
                        }
                        if (!isValidMin) {
                            success = false;
                        }
                    }
                    v.setIsValidMin(isValidMin);

                    // Check if the value is less than the max value
                    boolean isValidMax = true;
                    String max = v.getMax4cas();
                    if (max != null) {
                        String cmd = "is(" + uv.getName() + "<=" + max + ");";
                        writer.write(cmd);
                        writer.newLine();
                        writer.flush();
                        // Dump
                        printlnOnExportWriter(cmd);
                        String strIs = getOutput();
                        try {
                            // Same rule as the min check: only "false" fails, and a null reply
                            // leaves isValidMax true.
                            isValidMax = !strIs.equals("false");
                        }
                        catch (Exception ex) {
                        }
                        if (!isValidMax) {
                            success = false;
                        }
                    }
                    v.setIsValidMax(isValidMax);
                }
            }

            // Check constraint expressions
            boolean isOptimize = (getEvaluator().getObjectiveFunction() != null);
            ListIterator<IPCELConstraint> ic = data.getPcelConstraint();
            while (ic.hasNext()) {
                IPCELConstraint constraint = ic.next();
                boolean is = true;
                // Equations and disabled constraints are not queried and keep is=true, so they are
                // recorded as "true" and never clear success.
                if (constraint.getEnabled() && !constraint.getIsEquation()) {
                    String cmd = "is(" + constraint.getTransformedExpression();
                    if (isOptimize) {
                        if (constraint.getIsGreater()) {
                            cmd = cmd + "-pceepsilon";
                        }
                        else if (constraint.getIsLess()) {
                            cmd = cmd + "+pceepsilon";
                        }
                    }
                    cmd = cmd + ");";
                    writer.write(cmd);
                    writer.newLine();
                    writer.flush();
                    // Dump
                    printlnOnExportWriter(cmd);
                    String strIs = getOutput();
                    try {
                        is = !strIs.equals("false");
                    }
                    catch (Exception ex) {
                    }
                }
                if (is) {
                    constraint.setValue("true"); //$NON-NLS-1$
                }
                else {
                    constraint.setValue("false"); //$NON-NLS-1$
                }
                // The loop does not stop on a failure, so every constraint gets its value set.
                success &= is;
            }
            printlnOnExportWriter();
        }
        catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Reads the solutions held in the Maxima variable result and tries them in order. Each one is
     * written into the variables, causal properties are evaluated, and the first solution that
     * passes checkConstraints is kept. NoSolutionError is added for no reply; AESolveError for
     * zero solutions, free parameters or any exception; ConstraintViolationError when no solution
     * passes or setResult4AEs fails. A failed property evaluation returns false without adding an
     * error.
     */
    protected boolean checkResult4AEs() {
        try {
            // ------------------------------------------------------------
            // Check the number of the solution
            writer.write("length(result);");
            writer.newLine();
            writer.flush();

            String numStr = getOutput();
            // A null count means Maxima gave no result at all. A non-numeric reply makes parseInt
            // throw, and the catch reports the failed solve.
            if (numStr == null) {
                getEvaluator().addError(new NoSolutionError());
                return false;
            }
            int numResults = Integer.parseInt(numStr);
            if (numResults == 0) {
                getEvaluator().addError(new AESolveError());
                return false;
            }

            // Parameterized solutions are not supported
            getEvaluator().getPceData();
            // %rnum_list holds the %r parameters that solve introduced; any entry means the
            // solution is not unique, which is reported as AESolveError.
            writer.write("length(%rnum_list);");
            writer.newLine();
            writer.flush();
            int numParameters = Integer.parseInt(getOutput());
            if (numParameters > 0) {
                getEvaluator().addError(new AESolveError());
                return false;
            }

            // Solutions are indexed from 0 here; setResult4AEs turns i into Maxima's 1-based
            // result[i+1].
            for (int i = 0; i < numResults && setResult4AEs(i); i++) {
                // Evaluate all property expressions
                if (!evaluateAllCausalConstraintProperties()) {
                    return false;
                }
                // Check constraints
                if (checkConstraints()) {
                    return true;
                }
            }

            // Give up the solution
            getEvaluator().addError(new ConstraintViolationError());
            return false;

        }
        catch (Exception e) {
            getEvaluator().addError(new AESolveError());
        }
        return false;
    }

    public PCELResultVisitor createPCELResultVisitor(Map<String, String> variableMap, Set<String> functionsODE) {
        return new PCELResultVisitor4Maxima(variableMap, functionsODE);
    }

    /**
     * Builds and sends the Maxima list exps from the enabled constraints that are neither initial
     * conditions nor ODEs. Solving uses only equations, each with its own slack term: the first
     * becomes expr+y0, the next expr+y1. Optimizing uses all such constraints plus every min and
     * max bound, each with the single slack +y. The reply is logged but not checked.
     */
    protected boolean defineAEs() {
        boolean success = true;
        try {

            boolean isOptimize = (getEvaluator().getObjectiveFunction() != null);
            if (isOptimize) {
                printlnOnExportWriter("/* Define constraints. */");
            }
            else {
                printlnOnExportWriter("/* Define algebraic equations. */");
            }

            StringBuffer buf = new StringBuffer();
            buf.append("exps:[");
            boolean isFirst = true;

            // The leading y>=0,y<=0 pins the shared slack y to zero, so every later +y term
            // changes nothing for the LP solver. It also makes the list non-empty, so isFirst is
            // cleared.
            if (isOptimize) {
                // Dummy constraint
                buf.append("y>=0,y<=0");
                isFirst = false;
            }

            IPCEData data = getEvaluator().getPceData();

            // Set PCELConstraint expressions
            int yIndex = 0;
            ListIterator<IPCELConstraint> ic = data.getPcelConstraint();
            while (ic.hasNext()) {
                IPCELConstraint constraint = ic.next();
                if (!constraint.getEnabled()
                        || (!isOptimize && !constraint.getIsEquation())
                        || constraint.getIsInitialCondition()
                        || constraint.getIsODE()) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    buf.append(",");
                }
                buf.append(constraint.getTransformedExpression());
                if (isOptimize) {
                    buf.append("+y");
                }
                else {
                    // yIndex counts only the equations actually added, so slack names run y0, y1,
                    // ... without gaps; solveAEs later evaluates the solutions with y0, y1, ...
                    // set to 0.
                    buf.append("+y" + yIndex++);
                }
            }

            if (isOptimize) {
                // Add constraints for min/max values
                ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
                while (iuv.hasNext()) {
                    IUnifiedVariable uv = iuv.next();
                    String variableName = uv.getName();
                    ListIterator<Variable> iv = uv.getVariable();
                    while (iv.hasNext()) {
                        Variable v = iv.next();
                        String min = v.getMin4cas();
                        if (min != null) {
                            if (isFirst) {
                                isFirst = false;
                            }
                            else {
                                buf.append(",");
                            }
                            // Example: a Variable with min 0 on x1 adds x1>=0+y. A unified
                            // variable with several member Variables adds one bound for each
                            // member that has one.
                            buf.append(variableName + ">=" + min + "+y");
                        }
                        String max = v.getMax4cas();
                        if (max != null) {
                            if (isFirst) {
                                isFirst = false;
                            }
                            else {
                                buf.append(",");
                            }
                            buf.append(variableName + "<=" + max + "+y");
                        }
                    }
                }
            }

            buf.append("];");

            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            String output = getOutput();

            // Dump
            Logger.log("(%o) " + output);
            printlnOnExportWriter();

        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Sends each enabled initial condition as its own statement, then asks constantp(%) about that
     * statement's result, % being Maxima's last output. The first non-constant result adds an
     * InitialConditionError naming that constraint and returns false. A null reply makes equals
     * throw, which returns false without an error. Only the conditions themselves are written to
     * the export file.
     */
    private boolean defineICs() {
        boolean success = true;

        try {
            printlnOnExportWriter("/* Define initial conditions. */"); //$NON-NLS-1$

            StringBuffer buf = new StringBuffer();

            IPCEData data = getEvaluator().getPceData();

            // Set PCELConstraint expressions
            ListIterator<IPCELConstraint> ic = data.getPcelConstraint();
            while (ic.hasNext()) {
                IPCELConstraint constraint = ic.next();
                if (!constraint.getEnabled() || !constraint.getIsInitialCondition()) {
                    continue;
                }
                buf.append(constraint.getTransformedExpression() + ";");

                writer.write(buf.toString());
                writer.newLine();
                writer.flush();

                // Dump
                Logger.log("(%i) " + buf.toString());
                printlnOnExportWriter(buf.toString());

                String output = getOutput();

                // Dump
                Logger.log("(%o) " + output);

                // Clear "buf"
                buf.delete(0, buf.length());

                // Constant ?
                String cmd = "constantp(%);";
                writer.write(cmd);
                writer.newLine();
                writer.flush();

                // Dump
                Logger.log("(%i) " + cmd);
                String constantp = getOutput();
                // Dump
                Logger.log("(%o) " + constantp);

                if (!constantp.equals("true")) {
                    getEvaluator().addError(new InitialConditionError(constraint));
                    return false;
                }
            }
            printlnOnExportWriter();

        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Builds odes:[...] from every enabled ODE constraint in list order and sends it; with none,
     * the command is odes:[];. The reply is only logged.
     */
    private boolean defineODEs() {
        boolean success = true;

        try {
            printlnOnExportWriter("/* Define Differential equations. */");

            StringBuffer buf = new StringBuffer();
            buf.append("odes:[");
            boolean isFirst = true;

            IPCEData data = getEvaluator().getPceData();

            // Set PCELConstraint expressions
            ListIterator<IPCELConstraint> ic = data.getPcelConstraint();
            while (ic.hasNext()) {
                IPCELConstraint constraint = ic.next();
                if (!constraint.getEnabled() || !constraint.getIsODE()) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    buf.append(",");
                }
                buf.append(constraint.getTransformedExpression());
            }

            buf.append("];");

            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            String output = getOutput();

            // Dump
            Logger.log("(%o) " + output);
            printlnOnExportWriter();

        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Nothing is declared in advance, since Maxima treats any unassigned name as a symbol.
     */
    protected boolean defineVariables() {
        boolean success = true;
        // nothing to do here
        return success;
    }

    /**
     * Ends a session: first terminates the causal evaluators, then sends quit(); and closes the
     * error stream, reader and writer. An exception is printed and the remaining closes are
     * skipped, but notifyFinalized() is called in every case.
     */
    public void finalizeCAS() {
        try {
            getEvaluator().terminateCausalEvaluators();
            writer.write("quit();");
            writer.newLine();
            writer.flush();

            process.getErrorStream().close();
            reader.close();
            writer.close();
            reader = null;
            writer = null;
            process = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        notifyFinalized();
    }

    /**
     * Writes into pw a gnuplot script for one independent variable: labels and title, one inline
     * '-' data source per dependent variable, then the sampled points. Values come from Maxima, or
     * from the causal evaluators when any dependent has no value. Returns false on any exception,
     * including an empty independent-variable list.
     */
    private boolean generate2d(PrintWriter pw) {
        boolean success = true;
        try {
            pw.println("set term windows");

            IPCEData data = evaluator.getPceData();

            ListIterator<IIndependentVariable> iiv = data.getIndependentVariable();

            // X
            IIndependentVariable x = iiv.next();
            pw.print("set xlabel \"");
            pw.print(x.getLabel());
            pw.println("\"");

            // Title
            String title = data.getPlotTitle();
            if (title != null && title.length() > 0) {
                pw.print("set title \"");
                pw.print(title);
                pw.println("\"");
            }

            pw.println("set zeroaxis");

            // Plots
            pw.print("plot");
            ListIterator<IDependentVariable> idv = data.getDependentVariable();
            while (idv.hasNext()) {
                // hasPrevious is true from the second element on, so the comma goes between
                // entries. With labels a and b this prints plot '-' title "a" with lines, '-'
                // title "b" with lines.
                if (idv.hasPrevious()) {
                    pw.print(",");
                }
                IDependentVariable dv = idv.next();
                pw.print(" '-' title \"");
                pw.print(dv.getLabel());
                pw.print("\" with lines");
            }
            pw.println();

            boolean isCausal = false;
            int numDependents = data.getNumDependentVariables();
            String[] dvNames = new String[numDependents];

            // Set default values
            int d0 = 0;
            ListIterator<IDependentVariable> idv1 = data.getDependentVariable();
            while (idv1.hasNext()) {
                IDependentVariable dv = idv1.next();
                String dvName = dv.getVariable().getUnifiedVariable().getName();
                String dvValue = dv.getVariable().getUnifiedVariable().getValue();
                dvNames[d0++] = dvName;

                // Set default values to dependent variables
                if (dvValue != null) {
                    writer.write(dvName);
                    writer.write(":");
                    writer.write(dvValue);
                    writer.write("$");
                }
                if (dvValue == null) {
                    isCausal = true;
                }
            }
            if (isCausal) {
                // This single backup() is paired with a restore() before each sample in the loop
                // below.
                backup();
            }

            // Evaluate or Check constraints
            int xNticks = x.getNticks();
            // The bounds are first evaluated to floats in Maxima, so symbolic bounds such as %pi
            // work; a null reply makes parseDouble throw and the method return false.
            double xMin = Double.parseDouble(getFloatValue(x.getMin4CAS()));
            double xMax = Double.parseDouble(getFloatValue(x.getMax4CAS()));
            String xName = x.getVariable().getUnifiedVariable().getName();
            String[][] values = new String[numDependents][xNticks];

            for (int i = 0; i < xNticks; i++) {

                // Evenly spaced samples including both ends: min 0, max 10 and 5 ticks give 0.0,
                // 2.5, 5.0, 7.5, 10.0. At least two ticks are needed; with one, the step is 0.0/0,
                // which is NaN.
                String xValue = Double.toString(xMin + (xMax - xMin) * i / (xNticks - 1));

                if (isCausal) {
                    // Check causal constraints
                    restore();
                    x.getVariable().getUnifiedVariable().setValue(xValue);
                    evaluateCausalConstraintProperties();
                    int d = 0;
                    ListIterator<IDependentVariable> idv2 = data.getDependentVariable();
                    while (idv2.hasNext()) {
                        IDependentVariable dv = idv2.next();
                        String dvValue = dv.getVariable().getUnifiedVariable().getValue();
                        values[d++][i] = dvValue;
                    }
                }
                else {
                    // Check non-causal constraints
                    writer.write(xName);
                    writer.write(":");
                    writer.write(xValue);
                    writer.write("$");
                    for (int d = 0; d < numDependents; d++) {
                        writer.write("ev(");
                        writer.write(dvNames[d]);
                        writer.write(",float);");
                        writer.newLine();
                        writer.flush();
                        values[d][i] = getOutput();
                    }
                }
            }

            // Generate data for gnuplot
            for (int d = 0; d < numDependents; d++) {
                // gnuplot ends each inline '-' block with a line "e", so one is printed between
                // blocks; the block order matches the order of the plot sources.
                if (d > 0) {
                    pw.println("e");
                }
                for (int i = 0; i < xNticks; i++) {
                    String xValue = Double.toString(xMin + (xMax - xMin) * i / (xNticks - 1));
                    // Write the (x, f(x)) values
                    pw.print(xValue);
                    pw.print(" ");
                    pw.println(values[d][i]);
                }
            }
        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Writes a pm3d surface script for the first two independent variables (x, y) and the first
     * dependent variable (z). Points are sampled the same way as in generate2d, row by row over y.
     * Fewer than two independents, or no dependent, make next() throw and the method return false.
     */
    private boolean generate3d(PrintWriter pw) {
        boolean success = true;
        try {
            pw.println("set pm3d");
            pw.println("set term windows");

            IPCEData data = evaluator.getPceData();
            ListIterator<IIndependentVariable> iiv = data.getIndependentVariable();

            // X
            IIndependentVariable x = iiv.next();
            pw.print("set xlabel \"");
            pw.print(x.getLabel());
            pw.println("\"");

            // Y
            IIndependentVariable y = iiv.next();
            pw.print("set ylabel \"");
            pw.print(y.getLabel());
            pw.println("\"");

            pw.println("unset surface");

            // Z
            ListIterator<IDependentVariable> idv = data.getDependentVariable();
            IDependentVariable z = idv.next();
            pw.print("set zlabel \"");
            pw.print(z.getLabel());
            pw.println("\"");

            // Title
            String title = data.getPlotTitle();
            if (title != null && title.length() > 0) {
                pw.print("set title \"");
                pw.print(title);
                pw.println("\"");
            }

            // Points whose value is the text NaN are treated by gnuplot as missing.
            pw.println("set datafile missing \"NaN\"");
            pw.println("splot '-'");

            // Evaluate or Check constraints
            int xNticks = x.getNticks();
            double xMin = Double.parseDouble(getFloatValue(x.getMin4CAS()));
            double xMax = Double.parseDouble(getFloatValue(x.getMax4CAS()));
            String xName = x.getVariable().getUnifiedVariable().getName();

            int yNticks = y.getNticks();
            double yMin = Double.parseDouble(getFloatValue(y.getMin4CAS()));
            double yMax = Double.parseDouble(getFloatValue(y.getMax4CAS()));
            String yName = y.getVariable().getUnifiedVariable().getName();

            String zName = z.getVariable().getUnifiedVariable().getName();
            String zValue = z.getVariable().getUnifiedVariable().getValue();
            if (zValue != null) {
                // Set a default value to "z"
                writer.write(zName);
                writer.write(":");
                writer.write(zValue);
                writer.write("$");
            }
            // Same switch as in generate2d: a z with an expression is defined in Maxima and
            // evaluated there, and a z without a value is computed by the causal evaluators for
            // each point.
            boolean isCausal = (zValue == null);
            if (isCausal) {
                backup();
            }

            for (int i = 0; i < yNticks; i++) {
                String yValue = Double.toString(yMin + (yMax - yMin) * i / (yNticks - 1));

                // In Maxima mode, y is assigned once per row and x once per point, both ending in
                // "$", so only the ev call below produces a reply.
                if (!isCausal) {
                    // Check non-causal constraints
                    writer.write(yName);
                    writer.write(":");
                    writer.write(yValue);
                    writer.write("$");
                }
                for (int j = 0; j < xNticks; j++) {
                    String xValue = Double.toString(xMin + (xMax - xMin) * j / (xNticks - 1));
                    // Write the (x, y, f(x,y)) values
                    pw.print(xValue);
                    pw.print(" ");
                    pw.print(yValue);
                    pw.print(" ");

                    if (isCausal) {
                        // Check causal constraints
                        restore();
                        x.getVariable().getUnifiedVariable().setValue(xValue);
                        y.getVariable().getUnifiedVariable().setValue(yValue);
                        evaluateCausalConstraintProperties();

                        pw.println(z.getVariable().getUnifiedVariable().getValue());
                    }
                    else {
                        writer.write(xName);
                        writer.write(":");
                        writer.write(xValue);
                        writer.write("$");
                        writer.write("ev(");
                        writer.write(zName);
                        writer.write(",float);");
                        writer.newLine();
                        writer.flush();

                        // Write the (x, y, f(x,y)) values
                        pw.println(getOutput());
                    }
                }
                // A blank line after each row of x values separates the scan lines, which pm3d
                // needs to build the grid from the inline data.
                pw.println();
            }
        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Asks Maxima for float(exp) and returns the reply; for example, "%pi" gives
     * 3.141592653589793. A write failure returns null, and so does a missing reply.
     */
    private String getFloatValue(String exp) {
        String value = null;
        try {
            String cmd = "float(" + exp + ");";
            writer.write(cmd);
            writer.newLine();
            writer.flush();

            // Dump
            printlnOnExportWriter(cmd);

            value = getOutput();
        }
        catch (Exception e) {
        }
        return value;
    }

    /**
     * Derives the Maxima home directory from the executable path by cutting at the last \lib\
     * segment; for example, D:\m\lib\a\maxima.exe gives D:\m. A path without that segment makes
     * substring throw, and null is returned.
     */
    private String getHomePath(String exePath) {
        String homePath = null;
        try {
            int index = exePath.lastIndexOf("\\lib\\");
            homePath = exePath.substring(0, index);
        }
        catch (Exception e) {
        }

        return homePath;
    }

    /**
     * Reads Maxima's output line by line until the next output label and returns the text after
     * the label's first space, so "(%o5) [x=1]" gives "[x=1]". This depends on display2d:false and
     * the long linel set in reset, which keep each result on one line. Sign questions are answered
     * through ask along the way, and null is returned if ask fails.
     */
    private String getOutput() {
        String ERROR = "Error: ";
        try {
            String message = "";
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                if (line.startsWith("(%o")) //$NON-NLS-1$
                {
                    return line.substring(line.indexOf(' ') + 1);
                }
                if (line.endsWith("?")) { //$NON-NLS-1$
                    if (!ask(line)) {
                        return null;
                    }
                }
                else if (line.startsWith(ERROR)) {
                    message = line.substring(ERROR.length());
                }
                else if (line.startsWith("-- an error.")) {
                    return message;
                }

                line = reader.readLine();
            }
            // End of stream and read exceptions both give null, which callers treat as no solution
            // or which makes their parsing fail.
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Maxima's name for time; it matches the (t) argument that solveODEs gives each unknown
     * function and the "(t)" text that setResult4ODEs strips.
     */
    public String getVariableNameTime() {
        return "t";
    }

    /**
     * Parses a Maxima expression and returns the variable names MaximaVisitor collects. Null
     * input, a parse exception (printed) or a tree that is not an IExpression give null.
     */
    protected Set<String> getVariableNames(String value) {

        Set<String> variableNames = null;
        if (value == null) {
            return variableNames;
        }

        try {

            // Parse an expression
            MaximaLexer lexer = new MaximaLexer(value.toCharArray(), "");
            MaximaParser parser = new MaximaParser(lexer.getILexStream());
            lexer.lexer(parser.getIPrsStream());
            Object ast = parser.parser();
            if (ast != null && ast instanceof IExpression) {
                MaximaVisitor visitor = new MaximaVisitor();
                ((IExpression) ast).accept(visitor);
                variableNames = visitor.getVariableNames();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return variableNames;
    }

    /**
     * Starts Maxima. The executable path comes from the MAXIMA_EXE_PATH system property, else from
     * the environment variable, and its home directory gives the prefix for the child's
     * environment. Runtime.exec with envp gives the child only these four variables, with the home
     * bin directory placed before the parent's PATH. On success the reader and writer are bound to
     * the process; any failure adds a CASInitializationError, sends evFatalError to the statechart
     * and reports the fatal error.
     */
    public void initializeCAS() {
        try {
            String path = System.getenv("PATH");

            // Retrieve Maxima executable file path from the system property,
            // falling back to the environment variable.
            String maximaExePath = System.getProperty("MAXIMA_EXE_PATH");
            if (maximaExePath == null) {
                maximaExePath = System.getenv("MAXIMA_EXE_PATH");
            }
            // Without a Maxima executable file path Maxima is not started, and the failure is
            // reported by the catch block below.
            if (maximaExePath == null) {
                throw new IllegalStateException("MAXIMA_EXE_PATH is not set");
            }

            System.out.println("maximaExePath: " + maximaExePath);
            maximaPrefix = getHomePath(maximaExePath);
            String[] cmdArray = { maximaExePath, "-eval", "(cl-user::run)", "-f" };
            String[] envp = { "maxima_prefix=" + maximaPrefix, "MAXIMA_USERDIR=" + maximaPrefix + "\\user", "MAXIMA_TEMPDIR=" + maximaPrefix, "PATH=" + maximaPrefix + "\\bin;" + path };
            process = Runtime.getRuntime().exec(cmdArray, envp);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            notifyInitialized();
        }
        catch (Exception e) {
            e.printStackTrace();
            getEvaluator().addError(new CASInitializationError());
            gen(new evFatalError());
            notifyFatalErrorOccurred();
        }
    }

    /**
     * Linear optimization: the constraints are defined with the shared slack y, the known values
     * are substituted into exps0, and the simplex package's minimize_lp or maximize_lp optimizes
     * the objective variable over exps0. A reply not starting with "[" is reported as
     * NoSolutionError with the reply text; a null reply throws and returns false.
     */
    protected boolean optimize(IVariable objectiveFunction) {
        boolean success = true;

        try {

            // Define constraints
            success = defineAEs();
            if (!success) {
                return success;
            }

            // Set IUnifiedVariable's values
            success = assignValues4AEs(true);
            if (!success) {
                return success;
            }

            printlnOnExportWriter("/* Optimize. */");

            // ------------------------------------------------------------
            // Check optimization

            // Check if any integer variable exists and report a warning
            check4optimize();

            StringBuffer buf = new StringBuffer();

            // Load the simplex package
            buf.append("load(\"simplex\")$");
            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            // Clear "buf"
            buf.delete(0, buf.length());

            // Optimization

            // Objective function
            buf.append("opt:");
            // Any command kind other than MINIMIZE leads to maximization.
            if (objectiveFunction.getCommandKind() == CommandKind.MINIMIZE) {
                buf.append("minimize_lp(");
            }
            else {
                buf.append("maximize_lp(");
            }
            buf.append(objectiveFunction.getUnifiedVariable().getName() + ", exps0);");
            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            String opt = getOutput();

            // Dump
            Logger.log("(%o) " + opt);

            // Check whether a LP solution was obtained
            if (!opt.startsWith("[")) {
                getEvaluator().addError(new NoSolutionError(opt));
                return false;
            }

            // The LP reply has the form [optimum, [x1=..., ...]]. rest drops the optimum and
            // leaves a one-element list, so checkResult4AEs can read it like solve output.
            String cmd = "result:rest(opt);";
            writer.write(cmd);
            writer.newLine();
            writer.flush();

            // Dump
            printlnOnExportWriter(cmd);

            // The assignment's reply is read only to stay in step with Maxima.
            getOutput();

            // Set the result to variables
            success = checkResult4AEs();

            printlnOnExportWriter();

            if (!success) {
                return success;
            }

        }
        catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Writes a gnuplot script and, unless the model names an export file, launches gnuplot on it.
     * The script goes to pceout.gnuplot in the Maxima home directory or to the export file.
     * wgnuplot.exe is looked for under bin first, then under gnuplot. One independent variable
     * gives a 2D plot; any other count gives a 3D plot.
     */
    protected boolean performPlot() {
        boolean success = true;
        boolean showPlot = true;
        try {
            IPCEData data = evaluator.getPceData();

            // Gnuplot executable and plot file paths
            String gnuplotExePath = maximaPrefix + "\\bin\\wgnuplot.exe";
            String plotFilePath = maximaPrefix + "\\pceout.gnuplot";

            if (!(new File(gnuplotExePath)).exists()) {
                gnuplotExePath = maximaPrefix + "\\gnuplot\\wgnuplot.exe";
            }
            if (data.getExportPlotFile() != null) {
                plotFilePath = data.getExportPlotFile().getAbsolutePath();
                showPlot = false;
            }

            // The trailing "-" makes gnuplot read further commands from standard input after the
            // script.
            String[] cmdArray = { gnuplotExePath, plotFilePath, "-" };

            PrintWriter pw = new PrintWriter(plotFilePath);

            int numIndependentVariables = data.getNumIndependentVariables();
            if (numIndependentVariables == 1) {
                success = generate2d(pw);
            }
            else {
                success = generate3d(pw);
            }

            // The file is closed before gnuplot starts, so the whole script is on disk; gnuplot is
            // not started when generation failed.
            pw.flush();
            pw.close();

            // Start Gnuplot
            if (success && showPlot) {
                Runtime.getRuntime().exec(cmdArray);
            }

        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Defines the ODEs and then the initial conditions in Maxima without solving them; the initial
     * conditions are skipped if the ODE definition fails.
     */
    protected boolean prepareODEs() {
        boolean success = true;

        // Define ODEs
        success = defineODEs();
        if (success) {
            // Define initial conditions
            success = defineICs();
        }

        return success;
    }

    /**
     * Writes the export file header: model and view names when present, the generation date, and a
     * table with one line per unified variable. Each line shows the name, ", function" for
     * functions, ": value" when set, a tab, and the names of the member Variables, for example " *
     * x1: 3", a tab, then "length, width".
     */
    protected void printPrologue4ExportWriter() {
        IPCEData data = evaluator.getPceData();

        String modelName = evaluator.getModelName();
        String constraintsViewName = evaluator.getConstraintsViewName();

        printlnOnExportWriter("/*");
        printlnOnExportWriter(" * Maxima commands generated by Rhapsody Parametric Constraints Evaluator");
        if (modelName != null) {
            printlnOnExportWriter(" * Model Name: " + modelName);
        }
        if (constraintsViewName != null) {
            printlnOnExportWriter(" * Constraint View Name: " + constraintsViewName);
        }
        printlnOnExportWriter(" * Generated Date: " + (new Date()).toString());
        printlnOnExportWriter(" */");
        printlnOnExportWriter();

        // Print variable names
        printlnOnExportWriter("/*");
        printlnOnExportWriter(" * Variable names");
        printlnOnExportWriter(" *");
        printOnExportWriter(" * t"); //$NON-NLS-1$

        printlnOnExportWriter("\t\ttime (Built-in variable)"); //$NON-NLS-1$
        ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
        while (iuv.hasNext()) {
            IUnifiedVariable uv = iuv.next();
            printOnExportWriter(" * " + uv.getName()); //$NON-NLS-1$

            if (uv.getIsFunction()) {
                printOnExportWriter(", function"); //$NON-NLS-1$
            }
            String value = uv.getValue();
            if (value != null) {
                printOnExportWriter(": " + value); //$NON-NLS-1$
            }
            else {
                // Without a value, an extra tab keeps the member-name column near where valued
                // rows put it.
                printOnExportWriter("\t"); //$NON-NLS-1$
            }

            printOnExportWriter("\t"); //$NON-NLS-1$
            boolean isFirst = true;
            ListIterator<Variable> iv = uv.getVariable();
            while (iv.hasNext()) {
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    printOnExportWriter(", "); //$NON-NLS-1$
                }
                IVariable v = iv.next();
                printOnExportWriter(v.getName());
            }
            printlnOnExportWriter();
        }
        printlnOnExportWriter(" * y0, y1,...\t(Dummy variables)"); //$NON-NLS-1$
        printlnOnExportWriter(" */");
        printlnOnExportWriter();
    }

    /**
     * Prepares a clean Maxima session. It clears all definitions, restores option defaults, and
     * switches to one-line output with a 10000-character line length, which getOutput relies on.
     * It then defines pceepsilon and the pce helper functions that assignValue, checkConstraints
     * and setResult4AEs call. Every statement ends in "$", so no replies are read, and a single
     * flush at the end sends them all. A write failure adds CASNotReadyError.
     */
    protected boolean reset() {
        boolean success = true;
        try {
            // Reset all definitions managed by Maxima
            writer.write("kill(all)$");
            writer.newLine();

            // Reset Maxima specific functions and variables
            writer.write("reset()$");
            writer.newLine();

            writer.write("display2d:false$");
            writer.newLine();

            writer.write("linel:10000$"); //$NON-NLS-1$
            writer.newLine();

            printlnOnExportWriter("/* Definitions. */"); //$NON-NLS-1$

            // Define epsilon
            String cmd = "pceepsilon:1e-8$"; //$NON-NLS-1$
            writer.write(cmd);
            writer.newLine();

            printlnOnExportWriter(cmd);

            // Define rounding function
            cmd = "pceround(x) := if not constantp(x) then x elseif (x-floor(x)<=pceepsilon) then floor(x) elseif (ceiling(x)-x<=pceepsilon) then ceiling(x) else float(rectform(x))$";
            writer.write(cmd);
            writer.newLine();
            printlnOnExportWriter(cmd);

            // Define Boolean checking
            cmd = "pcebooleanp(x) := not constantp(x) or is(x=true) or is(x=false)$";
            writer.write(cmd);
            writer.newLine();
            printlnOnExportWriter(cmd);

            // Define Complex checking
            cmd = "pcecomplexp(x) := not is(x=true) and not is(x=false) and not is(x=unknown)$";
            writer.write(cmd);
            writer.newLine();
            printlnOnExportWriter(cmd);

            // Define real checking
            cmd = "pcerealp(x) := pcecomplexp(x) and (not constantp(x) or (imagpart(x)=0))$";
            writer.write(cmd);
            writer.newLine();
            printlnOnExportWriter(cmd);

            // Define Integer checking
            cmd = "pceintegerp(x) := pcerealp(x) and if constantp(x) then integerp(rat(x)) else true$";
            writer.write(cmd);
            writer.newLine();
            writer.flush();
            printlnOnExportWriter(cmd);
            printlnOnExportWriter();
        }
        catch (Exception e) {
            success = false;
            e.printStackTrace();
            getEvaluator().addError(new CASNotReadyError());
        }
        return success;
    }

    /**
     * Writes solution i (0-based) of result into the variables. All non-fixed values are cleared
     * first; then each equation of result[i+1] whose left side is x followed by a number sets the
     * unified variable with that index. A solution may be a single equation or a list of them, so
     * the list case is detected first. An unresolved index sets false but the loop goes on; an
     * exception stops it.
     */
    protected boolean setResult4AEs(int i) {
        boolean success = true;
        try {
            IPCEData data = getEvaluator().getPceData();

            // nullify all variable values except commadKind is "fix"
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while (iuv.hasNext()) {
                IUnifiedVariable uv = iuv.next();
                if (uv.getCommandKind() != CommandKind.FIX) {
                    uv.setValue(null);
                }
            }

            // Check if result is a list.
            writer.write("listp(result[" + (i + 1) + "]);");
            writer.newLine();
            writer.flush();
            boolean isList = Boolean.parseBoolean(getOutput());

            int length = 1;

            if (isList) {
                writer.write("length(result[" + (i + 1) + "]);");
                writer.newLine();
                writer.flush();
                length = Integer.parseInt(getOutput());
            }

            for (int j = 0; j < length; j++) {
                writer.write("lhs(result[" + (i + 1) + "]");
                if (isList) {
                    writer.write("[" + (j + 1) + "]");
                }
                writer.write(");");
                writer.newLine();
                writer.flush();

                // variable name (lhs)
                String lhs = getOutput();

                IUnifiedVariable variable = null;

                // Left sides not starting with x are skipped without effect, so their variables
                // keep the null set above.
                if (lhs.startsWith("x")) /* generated by MEF */
                {

                    try {
                        // Example: lhs "x3" gives index 3; a non-numeric suffix makes parseInt
                        // throw and leaves variable null.
                        int index = Integer.parseInt(lhs.substring(1));
                        variable = data.getUnifiedVariable(index);
                    }
                    catch (Exception x) {
                    }

                    if (variable == null) {
                        success = false;
                    }
                    else {
                        // Evaluate the right hand side into "tmp"
                        writer.write("tmp:ev(rhs(result[" + (i + 1) + "]");
                        if (isList) {
                            writer.write("[" + (j + 1) + "]");
                        }
                        writer.write("))$");

                        // Round the value if it is constant, otherwise make it
                        // a float.
                        if (variable.getTypeKind() == TypeKind.BOOLEAN || variable.getTypeKind() == TypeKind.INTEGER) {
                            writer.write("tmp;");
                        }
                        else {
                            writer.write("constantp(tmp);");
                            writer.newLine();
                            writer.flush();

                            boolean isConstant = Boolean.parseBoolean(getOutput());
                            if (isConstant) {
                                writer.write("pceround(tmp);");
                            }
                            else {
                                writer.write("float(tmp);");
                            }
                        }

                        // variable value (rhs)
                        writer.newLine();
                        writer.flush();
                        String rhs = getOutput();

                        variable.setValue(rhs);
                    }
                }
            }
        }
        catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Reads the desolve result into the function variables. Each equation's left side, such as
     * x2(t), gives index 2 from the text between the first character and "("; the right side is
     * stored on that variable and also assigned in Maxima as x2:rhs$. Then each blank,
     * non-function variable whose value mentions (t) is re-evaluated with (t) removed, so 2*x2(t)
     * becomes ev(2*x2); and picks up the assigned solution. Any exception adds a DESolveError.
     */
    protected boolean setResult4ODEs() {
        boolean success = true;
        try {
            IPCEData data = getEvaluator().getPceData();

            writer.write("listp(result);");
            writer.newLine();
            writer.flush();

            boolean isList = Boolean.parseBoolean(getOutput());

            int length = 1;

            if (isList) {
                writer.write("length(result);");
                writer.newLine();
                writer.flush();
                length = Integer.parseInt(getOutput());
            }

            for (int j = 0; j < length; j++) {
                writer.write("lhs(result");
                if (isList) {
                    writer.write("[" + (j + 1) + "]");
                }
                writer.write(");");
                writer.newLine();
                writer.flush();

                // variable name (lhs)
                String lhs = getOutput();

                writer.write("rhs(result");
                if (isList) {
                    writer.write("[" + (j + 1) + "]");
                }
                writer.write(");");
                writer.newLine();
                writer.flush();

                // variable value (rhs)
                String rhs = getOutput();

                // Extract the index
                int index = Integer.parseInt(lhs.substring(1, lhs.indexOf('(')));

                if (lhs.startsWith("x")) /* generated by MEF */
                {
                    IUnifiedVariable variable = data.getUnifiedVariable(index);
                    String variableName = variable.getName();
                    variable.setValue(rhs);
                    String cmd = variableName + ":" + rhs + "$"; //$NON-NLS-1$ //$NON-NLS-2$
                    writer.write(cmd);
                    writer.newLine();
                    writer.flush();

                    printlnOnExportWriter(cmd);
                }
            }

            // Set all dependent variables
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while (iuv.hasNext()) {
                IUnifiedVariable uv = iuv.next();
                if (uv.getCommandKind() != CommandKind.BLANK || uv.getIsFunction()) {
                    continue;
                }
                String value = uv.getValue();
                if (value != null && value.contains("(t)")) {
                    // Replace appearances of "(t)"
                    String cmd = "ev(" + value.replaceAll("\\(t\\)", "") + ");";
                    writer.write(cmd);
                    writer.newLine();
                    writer.flush();
                    printlnOnExportWriter(cmd);
                    uv.setValue(getOutput());
                }
            }
        }
        catch (Exception e) {
            getEvaluator().addError(new DESolveError());
            success = false;
        }
        return success;
    }

    /**
     * Reads a variable's current value from Maxima by sending its name; the reply, which may be
     * null or an error message, is stored as it is.
     */
    protected boolean setValue(IUnifiedVariable iuv) {
        boolean success = true;

        try {
            writer.write(iuv.getName());
            writer.write(";");
            writer.newLine();
            writer.flush();
            String value = getOutput();
            iuv.setValue(value);
        }
        catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Solves the algebraic equations. It defines exps, solves into exps1 for every blank,
     * non-function unknown not marked OUT, sets the slacks y0, y1, ... to 0 to get exps2,
     * substitutes the known values into result, and then hands over to checkResult4AEs. A null
     * reply from the slack step returns false without adding an error.
     */
    protected boolean solveAEs() {
        boolean success = true;

        try {

            // Define all algebraic equations
            success = defineAEs();
            if (!success) {
                return success;
            }

            printlnOnExportWriter("/* Solve algebraic equations. */");

            StringBuffer buf = new StringBuffer();

            // Solve
            buf.append("exps1:solve(exps,[");
            boolean isFirst = true;
            PCEData data = (PCEData) getEvaluator().getPceData();

            int yNum = 0;
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while (iuv.hasNext()) {
                IUnifiedVariable uv = iuv.next();
                // yNum counts the unknowns listed here, and the next step sets that many slacks to
                // zero. For example, unknowns x1 and x2 give exps1:solve(exps,[x1,x2]); and then
                // exps2:ev(exps1,[y0:0,y1:0]);.
                if (uv.getCommandKind() != CommandKind.BLANK || uv.getIsFunction() || uv.getDirectionKind() == DirectionKind.OUT) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    buf.append(",");
                }
                buf.append(uv.getName());
                yNum++;
            }
            buf.append("]);");
            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            String output = getOutput();

            // Dump
            Logger.log("(%o) " + output);

            // Clear "buf"
            buf.delete(0, buf.length());

            // Set parameters 0
            buf.append("exps2:ev(exps1,[");
            for (int yIndex = 0; yIndex < yNum; yIndex++) {
                if (yIndex > 0) {
                    buf.append(",");
                }
                buf.append("y" + yIndex + ":0");
            }
            buf.append("]);");
            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            output = getOutput();

            // Dump
            Logger.log("(%o) " + output);

            if (output == null) {
                return false;
            }

            // Assign IUnifiedVariable's values
            success = assignValues4AEs(false);
            if (!success) {
                return success;
            }

            // Set the result to variables
            success = checkResult4AEs();

            printlnOnExportWriter();

            if (!success) {
                return success;
            }

        }
        catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Solves the ODE system: defines odes and the initial conditions, calls desolve with name(t)
     * for each blank function variable, and reads the solutions through setResult4ODEs. The
     * desolve reply is only logged, so failures show up when setResult4ODEs parses result.
     */
    protected boolean solveODEs() {
        boolean success = true;
        try {

            // Define ODEs
            success = defineODEs();
            if (!success) {
                return success;
            }

            // Define initial conditions
            success = defineICs();
            if (!success) {
                return success;
            }

            printlnOnExportWriter("/* Solve differential equations. */");
            StringBuffer buf = new StringBuffer();

            // desolve
            buf.append("result:desolve(odes,[");
            boolean isFirst = true;
            PCEData data = (PCEData) getEvaluator().getPceData();
            ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable();
            while (iuv.hasNext()) {
                IUnifiedVariable uv = iuv.next();
                if (uv.getCommandKind() != CommandKind.BLANK || !uv.getIsFunction()) {
                    continue;
                }
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    buf.append(",");
                }
                buf.append(uv.getName() + "(t)");
            }
            buf.append("]);");
            writer.write(buf.toString());
            writer.newLine();
            writer.flush();

            // Dump
            Logger.log("(%i) " + buf.toString());
            printlnOnExportWriter(buf.toString());

            String output = getOutput();

            // Dump
            Logger.log("(%o) " + output);

            success = setResult4ODEs();

            printlnOnExportWriter();

            if (!success) {
                return success;
            }

        }
        catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Maxima's standard output, set by initializeCAS and read only through getOutput; null before
     * the start and after a successful cancel or finalizeCAS.
     */
    protected BufferedReader reader = null;

    /**
     * Maxima's standard input. Most commands are flushed right after writing, but "$" statements
     * may wait in the buffer until the next flush.
     */
    protected BufferedWriter writer = null;

    private String getMaximaPrefix() {
        return maximaPrefix;
    }

    private void setMaximaPrefix(String p_maximaPrefix) {
        this.maximaPrefix = p_maximaPrefix;
    }

    /**
     * The Maxima child process; cancel destroys it, and finalizeCAS ends it by sending quit().
     */
    protected Process process = null;

    /**
     * The Maxima home directory derived in initializeCAS; performPlot builds the gnuplot and
     * script paths from it.
     */
    protected String maximaPrefix = null;

    /**
     * Starts the statechart first and the thread only if that succeeded; the statechart's initial
     * completion transition then launches Maxima.
     */
    public boolean startBehavior() {
        boolean done = false;
        done = reactive.startBehavior();
        if (done) {
            start();
        }
        return done;
    }

}
