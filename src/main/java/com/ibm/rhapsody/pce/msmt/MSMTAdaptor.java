/*
 * Drives a MATLAB session as the algebra back end of a constraint evaluator: each step writes one
 * command line to `writer` and, where a reply is needed, reads one line from `reader`, while
 * echoing the command to the export writer. `solveAEs` and `solveODEs` leave their answer in the
 * MATLAB variable `xResult`, then `setResult4AEs` or `setResult4ODEs` copy values back into the
 * unified variables. `checkConstraints` vets each candidate, `optimize` builds a symengine
 * `linopt` call read back by `setResult4opt`, and the plot methods emit 2-D or 3-D figure
 * commands. An inner statechart runs `initializeCAS` on leaving its initial state and handles
 * execute, cancel, terminate and fatal-error events in `ready`.
 */
package com.ibm.rhapsody.pce.msmt;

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
import com.ibm.rhapsody.pce.core.Logger;
import com.ibm.rhapsody.pce.core.NoSolutionError;
import com.ibm.rhapsody.pce.core.PCEData;
import com.ibm.rhapsody.pce.core.TypeKind;
import com.ibm.rhapsody.pce.core.Variable;
import com.ibm.rhapsody.pce.core.evCancel;
import com.ibm.rhapsody.pce.core.evExecute;
import com.ibm.rhapsody.pce.core.evFatalError;
import com.ibm.rhapsody.pce.core.evTerminate;
import com.ibm.rhapsody.pce.matlab.MATLABProcess;
import com.ibm.rhapsody.pce.msmt.parser.MsmtLexer;
import com.ibm.rhapsody.pce.msmt.parser.MsmtParser;
import com.ibm.rhapsody.pce.msmt.parser.ast.IExpression;
import com.ibm.rhapsody.pce.msmt.visitors.MsmtResultVisitor;
import com.ibm.rhapsody.pce.msmt.visitors.MsmtVisitor;
import com.ibm.rhapsody.pce.msmt.visitors.PCELResultVisitor4Msmt;
import com.ibm.rhapsody.pce.pcel.visitors.PCELResultVisitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Constraint-evaluator adapter backed by MATLAB; the event and thread methods below forward to
 * `reactive` or `m_thread`, so the statechart runs on the adapter's own thread rather than the one
 * passed in.
 */
public class MSMTAdaptor extends CASAdaptor {
	/**
	 * Statechart instance bound to `m_thread`; `isIn`, `gen`, `queueEvent`, `takeEvent` and
	 * `getEventConsumer` all delegate to it.
	 */
	public Reactive reactive;

	/**
	 * When non-null, plot commands go here instead of into the MATLAB session; `performPlot` may
	 * replace it and always closes and clears it when the plot ends.
	 */
	private PrintWriter plotWriter = null;

	// for command line process.
	protected BufferedReader reader = null;

	/**
	 * Command channel into MATLAB; every command is written as a line and flushed before the
	 * matching `readLine`, otherwise the session would not answer and the read would block. Null
	 * until `initializeCAS` succeeds and again after `cancel` or `finalizeCAS`.
	 */
	protected BufferedWriter writer = null;

	/**
	 * Owns the MATLAB process; `reader` and `writer` come from it, and cancel, finalize, start and
	 * stop execution are forwarded to it.
	 */
	protected MATLABProcess matlabProcess;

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
	 * Uses `m_thread` directly, the same thread `reactive` was built with.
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
	 * Starts the adapter's own thread with this adapter as its argument; `startBehavior` calls it
	 * only after the statechart has started.
	 */
	public void start() {
		m_thread.start(this);
	}

	/**
	 * The given thread goes to the superclass, but `m_thread` is then replaced by a new thread
	 * named "MSMTAdaptor", and the statechart is bound to that new thread.
	 */
	public MSMTAdaptor(RiJThread p_thread) {
		super(p_thread);
		m_thread = new RiJThread("MSMTAdaptor");
		reactive = new Reactive(m_thread);
	}

	/**
	 * Sends `name=value;`, for example `x1=3;`; the trailing semicolon keeps MATLAB from printing
	 * the result, so no reply line is read. Any exception, including a null `writer` before
	 * initialization, makes the result false.
	 */
	@Override
	protected boolean assignValue(IUnifiedVariable unifiedVariable) {
		boolean success = true;
		try {
			String cmd = new StringBuffer().append(unifiedVariable.getName())
					.append("=").append(unifiedVariable.getValue())
					.append(";").toString();
			writer.write(cmd);
			writer.newLine();
			writer.flush();
			printlnOnExportWriter(cmd);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Sends every known value in one batched line, for example `xt=0;x1=3;x4=2;`, so that later
	 * `subs` calls on the solution evaluate with these values. Time is included only when it is
	 * FIX and has a value, and unified variables without a value are skipped.
	 */
	protected boolean assignValues4AEs() {
		boolean success = true;

		try {
			// assign variables temporarily.
			StringBuffer buf = new StringBuffer();
			IPCEData data = getEvaluator().getPceData();

			IVariable time = data.getTime();
			if (time.getCommandKind() == CommandKind.FIX
					&& time.getValue() != null) {
				IUnifiedVariable uvt = time.getUnifiedVariable();
				buf.append(uvt.getName()).append("=").append(uvt.getValue())
						.append(";");
			}

			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (uv.getValue() == null) {
					continue;
				}
				buf.append(uv.getName()).append("=").append(uv.getValue())
						.append(";");
			}

			// With nothing to assign, no line is sent, so the session never receives an empty
			// command.
			if (buf.length() > 0) {
				// batch execution
				writer.write(buf.toString());
				writer.newLine();
				writer.flush();

				Logger.log(new StringBuffer().append("(%i) ").append(
						buf.toString()).toString());
				printlnOnExportWriter(buf.toString());
				printlnOnExportWriter();
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Dropping the streams makes any later command fail with an exception and return false instead
	 * of writing to a cancelled process.
	 */
	@Override
	public void cancel() {
		System.out.println("MSMTAdaptor.cancel() - begin");

		matlabProcess.cancel();
		reader = null;
		writer = null;

		super.cancel();

		System.out.println("MSMTAdaptor.cancel() - end");
	}

	/**
	 * Converts a MATLAB reply into the evaluator's expression syntax by parsing it with the Msmt
	 * grammar and rebuilding it with `MsmtResultVisitor`. The result is null for null or empty
	 * input, a parse failure, a root that is not an `IExpression`, or a visitor that reports the
	 * result invalid.
	 */
	@Override
	protected String cas2pcel(String value) {
		if ((value == null) || (value.length() == 0))
			return null;

		String transformedValue = null;
		try {
			MsmtLexer lexer = new MsmtLexer(value.toCharArray(), "");

			MsmtParser parser = new MsmtParser(lexer.getILexStream());
			// Lexing fills the parser's token stream, so this call has to come before
			// `parser.parser()`.
			lexer.lexer(parser.getIPrsStream());
			Object ast = parser.parser();

			if ((ast != null) && (ast instanceof IExpression)) {
				MsmtResultVisitor visitor = new MsmtResultVisitor();
				Object result = ((IExpression) ast).accept(visitor);
				if (visitor.getIsValid()) {
					transformedValue = result.toString();
				}
			}
		} catch (Exception e) {
			// eat exception.
		}

		return transformedValue;
	}

	/**
	 * Checks the current candidate: for each valued unified variable, it assigns the value,
	 * queries the type predicate for its kind and expects the reply `1`, then sends `name>=min`
	 * and `name<=max` for each bound of each attached `Variable`. After that it evaluates every
	 * enabled non-equation constraint. Checking continues after a failure so that every variable
	 * and constraint receives its flags, and the result is false if any check failed.
	 */
	@Override
	protected boolean checkConstraints() {
		// execute xpceintegerp(expr), xpcerealp(expr), xpcecomplexp(expr), xpcebooleanp(expr);
		boolean success = true;

		try {
			printlnOnExportWriter(new StringBuffer()
					.append("% Check constraints.").toString());

			// check the kind of types
			IPCEData data = getEvaluator().getPceData();
			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (uv.getValue() == null) {
					continue;
				}

				// assign values of uv to corresponding variables.
				if (!assignValue(uv)) {
					// An assignment failure stops all checking at once, before the constraint
					// flags and the trailing blank export line are written.
					return false;
				}

				TypeKind typeKind = uv.getTypeKind();
				boolean isValidType = true;

				StringBuffer buf = new StringBuffer();
				if (typeKind == TypeKind.INTEGER) {
					buf.append("xpceintegerp(");
				} else if (typeKind == TypeKind.REAL) {
					buf.append("xpcerealp(");
				} else if (typeKind == TypeKind.COMPLEX) {
					buf.append("xpcecomplexp(");
				} else if (typeKind == TypeKind.BOOLEAN) {
					buf.append("xpcebooleanp(");
				} else {
					// An unmatched kind sends no query; its variables are then flagged invalid
					// unless declared IMPLICIT, and `success` is left unchanged.
					isValidType = false;
					System.out.println("*** type kind error ***");
				}

				if (isValidType) {
					buf.append(uv.getName()).append(")");
					writer.write(buf.toString());
					writer.newLine();
					writer.flush();
					printlnOnExportWriter(buf.toString());

					String strP = reader.readLine();
					// Only the exact reply `1` counts as the right type; `0`, an empty line or any
					// other text fails.
					isValidType = strP.equals("1");
					if (!isValidType) {
						success = false;
						System.out.println(new StringBuffer().append(
								uv.getValue()).append(" is not a type ").append(
								uv.getTypeKind()).toString());
					}
				}

				for (ListIterator<Variable> iv = uv.getVariable(); iv.hasNext();) {
					Variable v = iv.next();
					// IMPLICIT variables are marked valid whatever the predicate answered.
					v
							.setIsValidType((v.getTypeKind() == TypeKind.IMPLICIT)
									|| isValidType);

					boolean isValidMin = true;

					// The bound is tested against the unified variable's name, because every
					// attached `Variable` shares that unified value.
					String min = v.getMin4cas();
					if (min != null) {
						String cmd = new StringBuffer().append(uv.getName())
								.append(">=").append(min).toString();
						writer.write(cmd);
						writer.newLine();
						writer.flush();

						printlnOnExportWriter(cmd);
						String strIs = reader.readLine();
						try {
							// A reply of `1` passes and `0` fails, while a reply that is not an
							// integer leaves `isValidMin` true.
							isValidMin = Integer.parseInt(strIs) > 0;
						} catch (Exception ex) {
							// eat exceptions
						}

						if (!isValidMin) {
							success = false;
						}
					}
					v.setIsValidMin(isValidMin);

					boolean isValidMax = true;
					String max = v.getMax4cas();
					if (max != null) {
						String cmd = new StringBuffer().append(uv.getName())
								.append("<=").append(max).toString();
						writer.write(cmd);
						writer.newLine();
						writer.flush();

						printlnOnExportWriter(cmd);
						String strIs = reader.readLine();
						try {
							isValidMax = Integer.parseInt(strIs) > 0;
						} catch (Exception ex) {
							// eat exceptions
						}

						if (!isValidMax) {
							success = false;
						}
					}
					v.setIsValidMax(isValidMax);
				}
			}

			for (ListIterator<IPCELConstraint> ic = data.getPcelConstraint(); ic
					.hasNext();) {
				IPCELConstraint constraint = ic.next();

				boolean is = true;
				// Equations are left to `solveAEs`; disabled constraints and equations send
				// nothing and are recorded as `true` below.
				if (constraint.getEnabled() && !constraint.getIsEquation()) {
					String cmd = constraint.getTransformedExpression();
					writer.write(cmd);
					writer.newLine();
					writer.flush();

					printlnOnExportWriter(cmd);
					String strIs = reader.readLine();
					try {
						is = Integer.parseInt(strIs) > 0;
					} catch (Exception ex) {
						// eat exceptions
					}
				}

				if (is) {
					constraint.setValue("true");
				} else {
					constraint.setValue("false");
				}

				// Accumulates over all constraints, so one false reply makes the whole check false
				// while the later constraints still receive values.
				success &= is;
			}

			printlnOnExportWriter();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Reads the number of solutions as the row count of `xResult.<name>` for the given unknown. It
	 * then tries candidates 0, 1, … in turn: load the candidate, evaluate causal properties, check
	 * constraints, and return true at the first candidate that passes, leaving its values in
	 * place. For example, with 2 solutions where the first violates a bound, the second is kept.
	 * If none passes, a `ConstraintViolationError` is recorded.
	 */
	protected boolean checkResult4AEs(String unknownVariableName) {
		try {
			// get solution
			writer.write(new StringBuffer().append("size(xResult.").append(
					unknownVariableName).append(",1)").toString());
			writer.newLine();
			writer.flush();

			String numStr = reader.readLine();
			// A null reply means the session stream ended.
			if (numStr == null) {
				getEvaluator().addError(new AESolveError());
				return false;
			}

			int numResults = Integer.parseInt(numStr);
			if (numResults == 0) {
				getEvaluator().addError(new AESolveError());
				return false;
			}

			for (int i = 0; i < numResults; ++i) {
				if (!setResult4AEs(i)) {
					getEvaluator().addError(new AESolveError());
					return false;
				}

				// A failed causal evaluation returns false here without adding an error of its
				// own.
				if (!evaluateAllCausalConstraintProperties())
					return false;

				if (checkConstraints()) {
					return true;
				}
			}

			// all the results are invalid
			getEvaluator().addError(new ConstraintViolationError());
		} catch (Exception e) {
			getEvaluator().addError(new AESolveError());
		}

		return false;
	}

	@Override
	public PCELResultVisitor createPCELResultVisitor(
			Map<String, String> variableMap, Set<String> functionsODE) {
		return new PCELResultVisitor4Msmt(variableMap, functionsODE);
	}

	/**
	 * Declares symbols in two `syms` lines: COMPLEX and IMPLICIT variables in one line, the others
	 * in a second line after `xt`, plus `xy` when an objective function exists. For example, x1
	 * REAL and x2 COMPLEX produce `syms x2;` followed by `syms xt x1;`. The second line is always
	 * sent because it always declares `xt`.
	 */
	@Override
	protected boolean defineVariables() {
		boolean success = true;

		try {
			printlnOnExportWriter(new StringBuffer().append(
					"% Define symbolic objects.").toString());

			boolean existsComplex = false;
			StringBuffer buf = new StringBuffer();
			StringBuffer bufReal = new StringBuffer();
			buf.append("syms");
			bufReal.append("syms xt");

			// TODO COMPLEX
			PCEData data = (PCEData) getEvaluator().getPceData();
			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();

				TypeKind typeKind = uv.getTypeKind();
				if (typeKind != TypeKind.COMPLEX
						&& typeKind != TypeKind.IMPLICIT) {
					// other types
					bufReal.append(" ").append(uv.getName());
				} else {
					existsComplex = true;
					buf.append(" ").append(uv.getName());
				}
			}

			if (getEvaluator().getObjectiveFunction() != null) {
				// `xy` is the dummy symbol used by `optimize` and by the extra equation in
				// `solveODEs`.
				bufReal.append(" xy");
			}

			if (existsComplex) {
				buf.append(";");

				writer.write(buf.toString());
				writer.newLine();
				writer.flush();
				Logger.log(new StringBuffer().append("(%i) ").append(
						buf.toString()).toString());
				printlnOnExportWriter(buf.toString());
			}

			bufReal.append(";");

			writer.write(bufReal.toString());
			writer.newLine();
			writer.flush();

			Logger.log(new StringBuffer().append("(%i) ").append(
					bufReal.toString()).toString());
			printlnOnExportWriter(bufReal.toString());
			printlnOnExportWriter();
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	@Override
	public void finalizeCAS() {
		matlabProcess.finalizeMATLAB();
		reader = null;
		writer = null;
		notifyFinalized();
	}

	/**
	 * Evaluates an expression numerically with `subs(...)` and returns the reply line, or null on
	 * an exception. The plot methods pass the result to `Double.parseDouble`, so a null makes the
	 * whole plot return false.
	 */
	private String getFloatValue(String exp) {
		String value = null;

		try {
			String cmd = new StringBuffer().append("subs(").append(exp).append(
					")").toString();
			writer.write(cmd);
			writer.newLine();
			writer.flush();

			printlnOnExportWriter(cmd);
			value = reader.readLine();
		} catch (Exception e) {
			// eat exceptions
		}

		return value;
	}

	private Writer getPlotWriter() {
		Writer w = writer;
		if (plotWriter != null) {
			w = plotWriter;
		}

		return w;
	}

	/**
	 * Matches the `xt` declared in `defineVariables` and the independent variable passed to
	 * `dsolve`.
	 */
	@Override
	public String getVariableNameTime() {
		return "xt";
	}

	/**
	 * Returns the variable names found in the expression, or null for null input or a parse
	 * failure. `plot2d` treats null as a constant dependent value.
	 */
	@Override
	protected Set<String> getVariableNames(String value) {
		Set<String> variableNames = null;

		if (value != null) {
			try {
				MsmtLexer lexer = new MsmtLexer(value.toCharArray(), "");

				MsmtParser parser = new MsmtParser(lexer.getILexStream());
				lexer.lexer(parser.getIPrsStream());
				Object ast = parser.parser();

				if ((ast != null) && (ast instanceof IExpression)) {
					MsmtVisitor visitor = new MsmtVisitor();
					((IExpression) ast).accept(visitor);
					variableNames = visitor.getVariableNames();
				}
			} catch (Exception e) {
				// eat exception.
			}
		}

		return variableNames;
	}

	/**
	 * Only on success are `reader` and `writer` set; every command method depends on them.
	 */
	@Override
	public void initializeCAS() {
		matlabProcess = new MATLABProcess();
		boolean success = matlabProcess.initializeMATLAB();
		if (success) {
			reader = matlabProcess.getReader();
			writer = matlabProcess.getWriter();

			notifyInitialized();
		} else {
			getEvaluator().addError(new CASInitializationError());

			// The ready state, entered right after this returns from `initialTakeNull`, maps
			// `evFatalError` to the termination state, which stops the thread.
			gen(new evFatalError());

			notifyFatalErrorOccurred();
		}
	}

	/**
	 * Builds a symengine `linopt` call. For example, minimizing x5 with constraint c, x1 FIX at 2
	 * and an INTEGER x3 with min 0 gives `linopt::minimize([{xy=0,c+xy,x1=2,x3>=0},x5,{},{x3}]):`.
	 * The session receives this bare text, while the export file records it wrapped in
	 * `evalin(symengine,'...')`. The answer is kept in `xOpt`; its first element must be `OPTIMAL`
	 * before `setResult4opt` reads the values.
	 */
	@Override
	protected boolean optimize(IVariable objectiveFunction) {
		boolean success = true;
		try {
			printlnOnExportWriter(new StringBuffer()
					.append("% Optimize.").toString());

			StringBuffer buf = new StringBuffer();
			buf.append("linopt::");

			if (objectiveFunction.getCommandKind() == CommandKind.MINIMIZE) {
				buf.append("minimize");
			} else {
				buf.append("maximize");
			}
			buf.append("([{xy=0");

			PCEData data = (PCEData) getEvaluator().getPceData();
			for (ListIterator<IPCELConstraint> ic = data.getPcelConstraint(); ic
					.hasNext();) {
				IPCELConstraint constraint = ic.next();
				// Unlike `solveAEs`, equations are not excluded here; only disabled constraints,
				// initial conditions and ODEs are left out.
				if (!constraint.getEnabled() || constraint.getIsInitialCondition() || constraint.getIsODE()) {
					continue;
				}

				buf.append(",").append(constraint.getTransformedExpression())
						.append("+xy");
			}

			StringBuffer bufSetI = new StringBuffer();
			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				// min {xy=0,x1=0,10*x3+1000*x7+5000*x8+1000*x13+100*x14+0*x2>=3*x6>=5,10000*x10+2000*x11+9000*x12>=3*x1,x1+x2+x5-x6=0,x2+x4-x6=0,x1+x11+x12-x13=0,x2+x6>=5*x9,x4+x7-x13=0,x3-x14+x10=0,-10*x15+5*x14=0,x15+x16-x20=0,x19-x12=0,x1-x18=0,0.04*x8-x15+x17-x19=0} {} {}
				// return{XXX=0,x1=0,...,x20=0 } <n(real)> <(x1 .. x20)(real)> <m><s>
				IUnifiedVariable uv = iuv.next();
				String variableName = uv.getName();
				// FIX variables are pinned to their value; non-fixed INTEGER variables go into the
				// last set argument, which lists the integer unknowns.
				if (uv.getCommandKind() == CommandKind.FIX) {
					buf.append(",").append(variableName).append("=").append(
							uv.getValue());
				} else if (uv.getTypeKind() == TypeKind.INTEGER) {
					if (bufSetI.length() > 0) {
						bufSetI.append(",");
					}
					bufSetI.append(variableName);
				}
				// TODO boolean?

				for (ListIterator<Variable> iv = uv.getVariable(); iv.hasNext();) {
					Variable v = iv.next();

					String min = v.getMin4cas();
					if (min != null) {
						buf.append(",").append(variableName).append(">=")
								.append(min);
					}

					String max = v.getMax4cas();
					if (max != null) {
						buf.append(",").append(variableName).append("<=")
								.append(max);
					}
				}
			}

			buf.append("},").append(
					objectiveFunction.getUnifiedVariable()
							.getName());
			// Closes the constraint set, then passes the objective variable, an empty set, and the
			// integer set.
			buf.append(",{},{").append(bufSetI.toString()).append("}]):");

			writer.write(buf.toString());
			writer.newLine();
			writer.flush();

			String cmd = new StringBuffer().append(
					"evalin(symengine,'").append(buf.toString()).append("')")
					.toString();
			Logger.log(new StringBuffer().append("(%i) ").append(cmd)
					.toString());
			printlnOnExportWriter(cmd);

			// assign result.
			cmd = new StringBuffer().append("xOpt=ans;").toString();
			writer.write(cmd);
			writer.newLine();
			writer.flush();

			printlnOnExportWriter(cmd);

			// check state (optimal/infeasible/unbounded)
			writer.write("xOpt(1)");
			writer.newLine();
			writer.flush();

			// Any state other than `OPTIMAL`, for example an infeasible or unbounded result,
			// becomes a `NoSolutionError` carrying the reply text; a null reply throws and returns
			// false.
			String state = reader.readLine();
			System.out.println("state: " + state);

			if (!state.equals("OPTIMAL")) {
				// NoSolutionError
				getEvaluator().addError(new NoSolutionError(state));
				return false; // fail
			}

			success = setResult4opt();

			printlnOnExportWriter();

			if (!success)
				return false;
		} catch (Exception e) {
			success = false;
			return false;
		}

		return success;
	}

	/**
	 * Uses a 2-D plot when there is exactly one independent variable and a 3-D plot otherwise.
	 * When an export plot file is set, commands are written to that file instead of the session.
	 */
	@Override
	protected boolean performPlot() {
		boolean success = true;

		try {
			IPCEData data = evaluator.getPceData();

			String plotFilePath = null;
			if (data.getExportPlotFile() != null) {
				plotFilePath = data.getExportPlotFile().getAbsolutePath();
				plotWriter = new PrintWriter(plotFilePath);
			}

			int numIndependentVariables = data.getNumIndependentVariables();
			if (numIndependentVariables == 1) {
				// (a) two-dimensional plot
				success = plot2d();
			} else {
				// (b) three-dimensional plot
				success = plot3d();
			}
		} catch (Exception e) {
			success = false;
			return false;
		} finally {
			// The writer is always closed and cleared, so later plot commands and any writer
			// passed to setPlotWriter do not outlive this plot.
			if (plotWriter != null) {
				plotWriter.close();
			}
			plotWriter = null;
		}
		return success;
	}

	/**
	 * Plots the dependent variables against the single independent variable x. Dependent variables
	 * with expression values are assigned in the session. If any dependent variable has no value,
	 * the plot is built point by point: restore the backup, set x, evaluate causal properties and
	 * record each dependent value as `xY<d>(i+1)`. Otherwise x becomes a MATLAB range and the
	 * expressions are plotted directly.
	 */
	private boolean plot2d() {
		boolean success = true;

		try {
			IPCEData data = evaluator.getPceData();

			ListIterator<IIndependentVariable> iiv = data
					.getIndependentVariable();
			IIndependentVariable x = iiv.next();

			boolean isCausal = false;
			int numDependents = data.getNumDependentVariables();
			String[] dvLabels = new String[numDependents];

			int d0 = 0;
			for (ListIterator<IDependentVariable> idv = data
					.getDependentVariable(); idv.hasNext();) {
				IDependentVariable dv = idv.next();
				String dvName = dv.getVariable().getUnifiedVariable().getName();
				String dvValue = dv.getVariable().getUnifiedVariable()
						.getValue();

				if (dvValue != null) {
					String cmd = new StringBuffer().append(dvName)
							.append("=").append(dvValue).append(";")
							.toString();
					// The assignments are written without newlines, so all dependents go to the
					// session as one line, for example `y1=x^2;y2=sin(x);`, ended by the newline
					// below.
					writer.write(cmd);
					printlnOnExportWriter(cmd);
				}

				if (dvValue == null) {
					isCausal = true;
				}

				dvLabels[d0] = dv.getLabel();

				++d0;
			}

			writer.newLine();
			writer.flush();

			if (isCausal) {
				// The snapshot taken here is restored before every tick, so values computed for
				// one x cannot feed the next tick.
				backup();
			}

			int xNticks = x.getNticks();
			double xMin = Double.parseDouble(getFloatValue(x.getMin4CAS()));
			double xMax = Double.parseDouble(getFloatValue(x.getMax4CAS()));
			String xName = x.getVariable().getUnifiedVariable().getName();
			String xLabel = x.getLabel();

			if (isCausal) {
				// Builds the range `start:step:end`; for example, xMin 0, xMax 10 and 11 ticks
				// give `xX=0.0:1.0:10.0;`.
				String cmd = new StringBuffer().append("xX=").append(xMin)
						.append(":").append((xMax - xMin) / (xNticks - 1))
						.append(":").append(xMax).append(";").toString();
				writePlotCommand(cmd);
				printlnOnExportWriter(cmd);

				for (int i = 0; i < xNticks; ++i) {
					// Tick i runs from xMin at i=0 to xMax at i=xNticks-1; with 0, 10 and 11
					// ticks, i=3 gives 3.0.
					String xValue = Double.toString(xMin + (xMax - xMin) * i
							/ (xNticks - 1));

					restore();

					x.getVariable().getUnifiedVariable().setValue(xValue);

					// check constraints
					evaluateCausalConstraintProperties();

					int d = 0;
					for (ListIterator<IDependentVariable> idv = data
							.getDependentVariable(); idv.hasNext();) {
						IDependentVariable dv = idv.next();
						String dvValue = dv.getVariable().getUnifiedVariable()
								.getValue();
						// MATLAB arrays are 1-based, hence `i + 1`.
						cmd = new StringBuffer().append("xY").append(d).append(
								"(").append(i + 1).append(")=").append(dvValue)
								.append(";").toString();
						writePlotCommand(cmd);
						printlnOnExportWriter(cmd);
						++d;
					}
				}

				cmd = new StringBuffer().append("figure;").toString();
				writePlotCommand(cmd);
				printlnOnExportWriter(cmd);

				// plot graph
				StringBuffer buf = new StringBuffer();
				buf.append("plot(");
				for (int d = 0; d < numDependents; ++d) {
					if (d > 0) {
						buf.append(",");
					}

					buf.append("xX,xY").append(d);
				}
				buf.append(");");

				writePlotCommand(buf.toString());
				printlnOnExportWriter(buf.toString());
			} else {
				// xt=0:((10-0)/(10-1)):10;
				// ^ans*2+5;
				// plot(xt,x6,xt,x5+x6,xt,ans)
				String cmd = new StringBuffer().append(xName).append("=")
						.append(xMin).append(":").append(
								(xMax - xMin) / (xNticks - 1)).append(":")
						.append(xMax).append(";").toString();
				writePlotCommand(cmd);
				printlnOnExportWriter(cmd);

				StringBuffer buf = new StringBuffer();
				buf.append("plot(");

				int d = 0;
				for (ListIterator<IDependentVariable> idv = data
						.getDependentVariable(); idv.hasNext();) {
					IDependentVariable dv = idv.next();
					int start = buf.length();
					// Anything beyond `plot(` means an earlier series is present, so a separating
					// comma is needed.
					if (start > "plot(".length()) {
						buf.append(",");
					}

					String dvValue = dv.getVariable().getUnifiedVariable()
							.getValue();
					Set<String> variableNames = getVariableNames(dvValue);
					// No variables, or an unparsable value, is drawn as a horizontal line; a value
					// of 5 over 0..10 gives `[0.0 10.0],[5 5]`.
					if (variableNames == null) {
						// const case
						buf.append("[").append(xMin).append(" ").append(xMax)
								.append("],[").append(dvValue).append(" ")
								.append(dvValue).append("]");
					} else {
						// function case
						if ((variableNames.size() == 1)
								&& variableNames.contains(xName)) {
							// for matlab-function case
							cmd = new StringBuffer()
									.append("xY")
									.append(d)
									.append(
											"=matlabFunction(evalin(symengine,'")
									.append(dvValue).append("'));").toString();
							writePlotCommand(cmd);
							printlnOnExportWriter(cmd);

							// When the expression does not vectorize, it is evaluated point by
							// point; for example, 3 ticks with x named x give `x,[xY0(x(1))
							// xY0(x(2)) xY0(x(3))]`.
							if (xNticks > 1 && !doesExprReturnsArray(dvValue)) {
								String expr = new StringBuffer()
										.append(xName).append(",[").toString();

								for (int i = 1; i <= xNticks; ++i) {
									if (i > 1) {
										expr += " ";
									}
									expr += new StringBuffer().append("xY")
											.append(d).append("(").append(
													xName).append("(").append(
													Integer.toString(i))
											.append("))").toString();
								}
								expr += "]";

								buf.append(expr);
							} else {
								buf.append(xName).append(",").append("xY")
										.append(d).append("(").append(xName)
										.append(")");
							}
						} else {
							// Not a function of x alone: left out of the plot, with its comma.
							buf.setLength(start);
						}
					}

					++d;
				}
				buf.append(");");

				cmd = new StringBuffer().append("figure;").toString();
				writePlotCommand(cmd);
				printlnOnExportWriter(cmd);

				writePlotCommand(buf.toString());
				printlnOnExportWriter(buf.toString());
 			}

			String title = data.getPlotTitle();
			if (title != null && title.length() > 0) {
				String cmd = new StringBuffer().append("title('").append(title)
						.append("');").toString();

				writePlotCommand(cmd);
				printlnOnExportWriter(cmd);
			}

			String cmd = new StringBuffer().append("xlabel('").append(xLabel)
					.append("');").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);

			StringBuffer buf = new StringBuffer();
			buf.append("legend(");
			// The legend has one label per dependent variable, in the order of the first loop.
			for (int d = 0; d < numDependents; ++d) {
				if (d > 0) {
					buf.append(",");
				}
				buf.append("'").append(dvLabels[d]).append("'");
			}
			buf.append(");");

			writePlotCommand(buf.toString());
			printlnOnExportWriter(buf.toString());
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Reports whether the Msmt visitor finds that the expression yields an array. Null input, a
	 * parse failure or a root that is not an expression all count as true, which selects the
	 * direct `xY<d>(x)` form in `plot2d`.
	 */
	private boolean doesExprReturnsArray(String expr) {
		boolean returnsArray = true;

		if (expr != null) {
			try {
				MsmtLexer lexer = new MsmtLexer(expr.toCharArray(), "");
				MsmtParser parser = new MsmtParser(lexer.getILexStream());
				lexer.lexer(parser.getIPrsStream());
				Object ast = parser.parser();

				if ((ast != null) && (ast instanceof IExpression)) {
					MsmtVisitor visitor = new MsmtVisitor();
					((IExpression) ast).accept(visitor);
					returnsArray = visitor.getReturnsArray();
				}
			} catch (Exception e) {
				// eat exception.
			}
		}

		return returnsArray;
	}

	/**
	 * Plots a surface for the first dependent variable z over the first two independent variables
	 * x and y. When z has an expression, each grid point assigns y and x in the session and reads
	 * `subs(z)`. When z has no value, each point restores the backup, sets x and y, and evaluates
	 * causal properties. Each result is written as `xZ(i,j)`, with row i for y and column j for x,
	 * matching the layout of `meshgrid`.
	 */
	private boolean plot3d() {
		boolean success = true;

		try {
			IPCEData data = evaluator.getPceData();

			ListIterator<IIndependentVariable> iiv = data
					.getIndependentVariable();
			IIndependentVariable x = iiv.next();
			IIndependentVariable y = iiv.next();

			ListIterator<IDependentVariable> idv = data
					.getDependentVariable();
			IDependentVariable z = idv.next();

			// xX
			int xNticks = x.getNticks();
			double xMin = Double.parseDouble(getFloatValue(x.getMin4CAS()));
			double xMax = Double.parseDouble(getFloatValue(x.getMax4CAS()));
			String xName = x.getVariable().getUnifiedVariable().getName();
			String xLabel = x.getLabel();

			// xY
			int yNticks = y.getNticks();
			double yMin = Double.parseDouble(getFloatValue(y.getMin4CAS()));
			double yMax = Double.parseDouble(getFloatValue(y.getMax4CAS()));
			String yName = y.getVariable().getUnifiedVariable().getName();
			String yLabel = y.getLabel();

			// xZ
			String zName = z.getVariable().getUnifiedVariable().getName();
			String zValue = z.getVariable().getUnifiedVariable().getValue();
			String zLabel = z.getLabel();

			if (zValue != null) {
				// f(x,y)=2*sin(x)*cos(2*y)
				String cmd = new StringBuffer().append(zName).append("=")
						.append(zValue).append(";").toString();
				writer.write(cmd);
				printlnOnExportWriter(cmd);
			}

			boolean isCausal = zValue == null;
			if (isCausal) {
				backup();
			}

			// For example, x over 0..1 with 3 ticks and y over 0..2 with 2 ticks give
			// `meshgrid(0.0:0.5:1.0,0.0:2.0:2.0)`.
			String cmd = new StringBuffer().append("[xX,xY]=meshgrid(").append(
					xMin).append(":").append(
					(xMax - xMin) / (xNticks - 1)).append(":").append(xMax)
					.append(",").append(yMin).append(":").append(
							(yMax - yMin) / (yNticks - 1)).append(":").append(
							yMax).append(");").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);

			for (int i = 0; i < yNticks; ++i) {
				String yValue = Double.toString(yMin + (yMax - yMin) * i
						/ (yNticks - 1));

				if (!isCausal) {
					// Written without a newline, so the y assignment shares the line sent with the
					// first x assignment in this row.
					cmd = new StringBuffer().append(yName).append("=").append(
							yValue).append(";").toString();
					writer.write(cmd);
					printlnOnExportWriter(cmd);
				}

				for (int j = 0; j < xNticks; ++j) {
					String xValue = Double.toString(xMin + (xMax - xMin) * j
							/ (xNticks - 1));

					if (isCausal) {
						restore();

						x.getVariable().getUnifiedVariable().setValue(xValue);
						y.getVariable().getUnifiedVariable().setValue(yValue);

						evaluateCausalConstraintProperties();

						zValue = z.getVariable().getUnifiedVariable()
								.getValue();
					} else {
						cmd = new StringBuffer().append(xName).append("=")
								.append(xValue).append(";").toString();
						writer.write(cmd);
						writer.newLine();
						writer.flush();

						printlnOnExportWriter(cmd);
						cmd = new StringBuffer().append("subs(").append(zName)
								.append(")").toString();

						writer.write(cmd);
						writer.newLine();
						writer.flush();

						printlnOnExportWriter(cmd);
						// One reply line per grid point: the numeric value of z at the current x
						// and y.
						zValue = reader.readLine();
					}

					// zValue
					cmd = new StringBuffer().append("xZ(").append(i + 1)
							.append(",").append(j + 1).append(")=").append(
									zValue).append(";").toString();
					writePlotCommand(cmd);
					printlnOnExportWriter(cmd);
				}
			}

			cmd = new StringBuffer().append("figure;").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);

			cmd = new StringBuffer().append("surf(xX,xY,xZ);").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);

			// TITLE
			String title = data.getPlotTitle();
			if (title != null && title.length() > 0) {
				cmd = new StringBuffer().append("title('").append(title).append("');").toString();

				writePlotCommand(cmd);
				printlnOnExportWriter(cmd);
			}

			cmd = new StringBuffer().append("xlabel('").append(xLabel).append(
					"');").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);

			cmd = new StringBuffer().append("ylabel('").append(yLabel).append(
					"');").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);

			cmd = new StringBuffer().append("zlabel('").append(zLabel).append(
					"');").toString();
			writePlotCommand(cmd);
			printlnOnExportWriter(cmd);
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Writes the export header, then one table row per unified variable in the form `% name[,
	 * function][: value]` followed by the attached variable names. Unvalued rows get an extra tab
	 * so the name columns line up with valued rows.
	 */
	@Override
	protected void printPrologue4ExportWriter() {
		IPCEData data = evaluator.getPceData();

		String modelName = evaluator.getModelName();
		String constraintsViewName = evaluator.getConstraintsViewName();

		printlnOnExportWriter("%");
		printlnOnExportWriter(new StringBuffer().append(
				"% MATLAB commands generated by Rhapsody Parametric"
						+ " Constraints Evaluator").toString());
		if (modelName != null) {
			printlnOnExportWriter(new StringBuffer().append("% Model Name: ")
					.append(modelName).toString());
		}
		if (constraintsViewName != null) {
			printlnOnExportWriter(new StringBuffer().append("% Constraint View Name: ")
					.append(constraintsViewName).toString());
		}
		printlnOnExportWriter(new StringBuffer().append("% Generated Date: ")
				.append(new Date().toString()).toString());
		printlnOnExportWriter("%");
		printlnOnExportWriter();

		printlnOnExportWriter("%");
		printlnOnExportWriter("% Variable names");
		printlnOnExportWriter("%");

		// not appear on dialog window
		printOnExportWriter("% xt");
		printlnOnExportWriter("\t\ttime (Built-in variable)");

		for (ListIterator<IUnifiedVariable> iuv = data.getUnifiedVariable(); iuv
				.hasNext();) {
			IUnifiedVariable uv = iuv.next();
			printOnExportWriter(new StringBuffer().append("% ").append(
					uv.getName()).toString());
			if (uv.getIsFunction()) {
				printOnExportWriter(", function");
			}

			String value = uv.getValue();
			if (value != null) {
				printOnExportWriter(new StringBuffer().append(": ").append(
						value).toString());
			} else {
				printOnExportWriter("\t");
			}

			printOnExportWriter("\t");

			boolean isFirst = true;
			for (ListIterator<Variable> iv = uv.getVariable(); iv.hasNext();) {
				if (isFirst) {
					isFirst = false;
				} else {
					printOnExportWriter(", ");
				}

				IVariable v = iv.next();
				printOnExportWriter(v.getName());
			}
			printlnOnExportWriter();
		}

		// non-appearing variables e.g.
		// Variable: xy
		// Constraint (objective function): xy=max(x5)
		printlnOnExportWriter("% xy\t\t(Dummy variable)");
		printlnOnExportWriter("%");
		printlnOnExportWriter();
	}

	/**
	 * Clears the symbolic engine and `xResult` in the session. The helper predicates are written
	 * only to the export file. With epsilon 1e-8, `xpceintegerp(2.9999999999)` is true, because
	 * `ceil(x)-x` is 1e-10.
	 */
	@Override
	protected boolean reset() {
		boolean success = true;

		try {
			writer.write("reset(symengine);");
			writer.newLine();
			writer.flush();

			writer.write("clear xResult;");
			writer.newLine();
			writer.flush();

			printlnOnExportWriter(new StringBuffer().append(
					"% Definitions.").toString());
			printlnOnExportWriter("xpceepsilon = 1e-8;");
			printlnOnExportWriter("xpcebooleanp = @(x) isa(x,'logical');");
			printlnOnExportWriter("xpcecomplexp = @(x) ~isa(x,'logical') && ~isa(x,'sym');");
			printlnOnExportWriter("xpcerealp = @(x) ~isa(x,'logical') && ~isa(x,'sym') && isreal(x);");
			printlnOnExportWriter("xpceintegerp = @(x) ~isa(x,'logical') && ~isa(x,'sym') && isreal(x)"
					+ " && ((x-floor(x)<=xpceepsilon) || (ceil(x)-x<=xpceepsilon));");
			printlnOnExportWriter();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
			getEvaluator().addError(new CASNotReadyError());
		}

		return success;
	}

	/**
	 * Loads solution i into the unified variables. Non-FIX values are first cleared so nothing
	 * from an earlier candidate remains. Then each BLANK unknown that is neither a function nor
	 * OUT reads `xResult.name(i+1)` and has the reply evaluated with `subs(...)`. If that reply is
	 * empty, `subs(xResult.name(i+1))` is tried directly, and a second empty reply fails the
	 * candidate.
	 */
	protected boolean setResult4AEs(int i) {
		boolean success = true;

		try {
			IPCEData data = getEvaluator().getPceData();

			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (uv.getCommandKind() != CommandKind.FIX) {
					uv.setValue(null);
				}
			}

			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (uv.getCommandKind() != CommandKind.BLANK
						|| uv.getIsFunction() || uv.getDirectionKind() == DirectionKind.OUT) {
					continue;
				}

				// get solution
				String cmd = new StringBuffer().append("xResult.").append(
						uv.getName()).append("(").append(i + 1).append(")")
						.toString();
				writer.write(cmd);
				// special case
				writer.newLine();
				writer.flush();

				// The raw reply of the first query is spliced into a `subs` call to get its
				// numeric form; only this second command is echoed to the export file.
				cmd = new StringBuffer().append("subs(").append(reader.readLine()).append(")").toString();
				writer.write(cmd);
				writer.newLine();
				writer.flush();

				printlnOnExportWriter(cmd);
				String line = reader.readLine();
				if (line.length() == 0) {
					cmd = new StringBuffer().append("subs(xResult.").append(uv.getName()).append("(")
							.append(i + 1).append("))").toString();
					writer.write(cmd);
					// special case
					writer.newLine();
					writer.flush();

					printlnOnExportWriter(cmd);
					line = reader.readLine();
				}

				if (line.length() == 0) {
					return false; // failed
				}

				uv.setValue(line);
			}
			printlnOnExportWriter();
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Copies the `dsolve` answer back: the row count of `xResult` must be a positive integer, each
	 * function variable is set to its first solution `xResult.name(1)`, and each BLANK variable is
	 * then read with `subs(name)`. Only the first solution is used.
	 */
	protected boolean setResult4ODEs() {
		// assert cmd = "dsolve('Dy=y','y(0)=1')"

		boolean success = true;
		try {
			IPCEData data = getEvaluator().getPceData();

			writer.write("size(xResult,1)");
			writer.newLine();
			writer.flush();

			String numStr = reader.readLine();
			if (numStr == null) {
				getEvaluator().addError(new DESolveError());
				return false;
			}

			int numResults = Integer.parseInt(numStr);
			if (numResults == 0) {
				getEvaluator().addError(new DESolveError());
				return false;
			}

			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (!uv.getIsFunction()) {
					continue;
				}

				String cmd = new StringBuffer().append(uv.getName()).append("=xResult.")
						.append(uv.getName()).append("(1);").toString();
				// special case
				writer.write(cmd);
				writer.newLine();
				writer.flush();

				printlnOnExportWriter(cmd);
			}

			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (uv.getCommandKind() != CommandKind.BLANK) {
					continue;
				}

				String cmd = new StringBuffer().append("subs(").append(uv.getName()).append(")")
						.toString();
				writer.write(cmd);
				writer.newLine();
				writer.flush();

				printlnOnExportWriter(cmd);
				String line = reader.readLine();
				uv.setValue(line);
			}
		} catch (Exception e) {
			getEvaluator().addError(new DESolveError());
			success = false;
		}

		return success;
	}

	/**
	 * Parses the reply to `xOpt`, keeping the text between the first `{` and the first `}`, for
	 * example `x1 = 3, x2 = 5/2`. Each `lhs=rhs` pair whose lhs has the form `x<n>` selects
	 * unified variable n; the rhs is sent to the session and the reply line becomes its value.
	 * Names that map to no variable set the result false, but the remaining pairs are still
	 * processed. An entry without `=` throws, and the whole call returns false.
	 */
	protected boolean setResult4opt() {
		boolean success = true;

		try {
			IPCEData data = getEvaluator().getPceData();

			// [x=3,y=5]
			writer.write("xOpt");
			writer.newLine();
			writer.flush();

			String opt = reader.readLine();
			String solution = opt.substring(opt.indexOf('{') + 1, opt
					.indexOf('}'));
			String[] values = solution.split(",");

			// check special case.
			for (int i = 0; i < values.length; ++i) {
				// x=3
				int indexE = values[i].indexOf('=');

				// x
				String lhs = values[i].substring(0, indexE).trim();

				// 3
				String rhs = values[i].substring(indexE + 1).trim();

				IUnifiedVariable variable = null;
				// Pairs whose name does not start with `x` are ignored without affecting the
				// result.
				if (lhs.startsWith("x")) {
					try {
						int index = Integer.parseInt(lhs.substring(1));
						variable = data.getUnifiedVariable(index);
					} catch (Exception x) {
						// this drops the "XXX=0" case in the above example.
					}

					if (variable == null) {
						// e.g. XXX
						success = false;
					} else {
						writer.write(rhs);
						writer.newLine();
						writer.flush();

						String value = reader.readLine();
						variable.setValue(value);
					}
				}
			}
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Sends the bare name with no semicolon, so MATLAB prints the value as one line, which is
	 * stored as-is.
	 */
	@Override
	protected boolean setValue(IUnifiedVariable unifiedVariable) {
		boolean success = true;
		try {
			writer.write(unifiedVariable.getName());
			writer.newLine();
			writer.flush();

			// could throw exception if MATLAB does not respond.
			String value = reader.readLine();
			unifiedVariable.setValue(value);
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Builds `solve('eq1','eq2',…,u1,u2);` from enabled algebraic equations and the unknowns,
	 * which are BLANK, non-function, non-OUT variables. With neither equations nor unknowns,
	 * nothing is sent and true is returned; with only one of the two, an `AESolveError` is
	 * recorded. Known values are assigned only after solving, and then `checkResult4AEs` picks the
	 * first candidate that passes the constraints.
	 */
	@Override
	protected boolean solveAEs() {
		boolean success = true;
		try {
			StringBuffer buf = new StringBuffer();
			boolean isFirst = true;
			PCEData data = (PCEData) getEvaluator().getPceData();
			buf.append("solve(");

			isFirst = true;
			for (ListIterator<IPCELConstraint> ic = data.getPcelConstraint(); ic
					.hasNext();) {
				IPCELConstraint constraint = ic.next();
				if (!constraint.getEnabled() || !constraint.getIsEquation() || constraint.getIsInitialCondition() || constraint.getIsODE()) {
					continue;
				}

				if (isFirst) {
					isFirst = false;
				} else {
					buf.append(",");
				}

				buf.append("'").append(constraint.getTransformedExpression())
						.append("'");
			}

			String unknownVariableName = null;
			int numUnknownVariables = 0;

			for (ListIterator<IUnifiedVariable> iuv = data
					.getUnifiedVariable(); iuv.hasNext();) {
				IUnifiedVariable uv = iuv.next();
				if (uv.getCommandKind() != CommandKind.BLANK || uv.getIsFunction() || uv.getDirectionKind() == DirectionKind.OUT) {
					continue;
				}

				buf.append(",");
				buf.append(uv.getName());

				unknownVariableName = uv.getName();
				++numUnknownVariables;
			}

			if (isFirst) {
				if (numUnknownVariables == 0) {
					return success;
				}

				getEvaluator().addError(new AESolveError());
				return false;
			} else {
				if (numUnknownVariables == 0) {
					getEvaluator().addError(new AESolveError());
					return false;
				}
			}

			buf.append(");");

			writer.write(buf.toString());
			writer.newLine();
			writer.flush();

			Logger.log(new StringBuffer().append("(%i) ").append(
					buf.toString()).toString());

			printlnOnExportWriter(new StringBuffer().append(
					"% Solve algebraic equations.").toString());
			printlnOnExportWriter(buf.toString());

			String cmd = null;
			// With a single unknown, `solve` returns the values themselves rather than a struct,
			// so they are stored as `xResult.<name>` to keep the shape that `setResult4AEs` and
			// `checkResult4AEs` read.
			if (numUnknownVariables == 1) {
				// xResult.x=ans;
				cmd = new StringBuffer().append("xResult.").append(
						unknownVariableName).append("=ans;").toString();
			} else {
				cmd = new StringBuffer().append("xResult=ans;").toString();
			}

			writer.write(cmd);
			writer.newLine();
			writer.flush();

			printlnOnExportWriter(cmd);
			printlnOnExportWriter();

			success = assignValues4AEs();
			if (!success) {
				return false;
			}

			// Passes only the last unknown's name; its row count is taken as the number of
			// solutions.
			success = checkResult4AEs(unknownVariableName);

			if (!success)
				return false;
		} catch (Exception e) {
			success = false;
			return false;
		}

		return success;
	}

	/**
	 * Builds `dsolve('Dxy=0', ODEs…, 'xy(0)=0', initial conditions…, 'xt');`, for example
	 * `dsolve('Dxy=0','Dy=y','xy(0)=0','y(0)=1','xt');`. The dummy `xy` equation and its condition
	 * are always present. Each constraint first goes through `substitute` so that known values are
	 * filled in, and a null result aborts without an error entry. The answer is stored in
	 * `xResult` and read by `setResult4ODEs`.
	 */
	@Override
	protected boolean solveODEs() {
		boolean success = true;

		try {
			// xResult.var, xResult.var2
			printlnOnExportWriter(new StringBuffer().append(
					"% Solve differential equations.").toString());

			StringBuffer buf = new StringBuffer();
			buf.append("dsolve(");

			IPCEData data = getEvaluator().getPceData();

			// for independent variable
			buf.append("'Dxy=0'");

			// for dependent variable
			for (ListIterator<IPCELConstraint> ic = data.getPcelConstraint(); ic
					.hasNext();) {
				IPCELConstraint constraint = ic.next();
				if (!constraint.getEnabled() || !constraint.getIsODE()) {
					continue;
				}

				String substitutedExpression = substitute(constraint.getTransformedExpression());
				if (substitutedExpression == null) {
					return false;
				}

				buf.append(",'").append(substitutedExpression).append("'");
			}

			buf.append(",'xy(0)=0'");

			for (ListIterator<IPCELConstraint> ic = data.getPcelConstraint(); ic
					.hasNext();) {
				IPCELConstraint constraint = ic.next();
				if (!constraint.getEnabled() || !constraint.getIsInitialCondition()) {
					continue;
				}

				String substitutedExpression = substitute(constraint.getTransformedExpression());
				if (substitutedExpression == null) {
					return false;
				}

				buf.append(",'").append(substitutedExpression).append("'");
			}

			buf.append(",'xt');");

			writer.write(buf.toString());
			writer.newLine();
			writer.flush();

			Logger.log(new StringBuffer().append("(%i) ").append(
					buf.toString()).toString());
			printlnOnExportWriter(buf.toString());

			String cmd = new StringBuffer().append("xResult=ans;").toString();
			// xResult.var;
			// xResult.var2;
			writer.write(cmd);
			writer.newLine();
			writer.flush();

			printlnOnExportWriter(cmd);
			printlnOnExportWriter();

			success = setResult4ODEs();
			if (!success) {
				return false;
			}
		} catch (Exception e) {
			success = false;
			return false;
		}

		return success;
	}

	@Override
	protected void startExecution() {
		matlabProcess.startExecution();
	}

	@Override
	protected void stopExecution() {
		matlabProcess.stopExecution();
	}

	/**
	 * Asks the session for `subs('expr')` to replace known values. An empty reply keeps the
	 * original expression; an exception, or a null reply that fails on `length()`, returns null.
	 */
	private String substitute(String expression) {
		String substitutedExpression = null;

		try {
			writer.write(new StringBuffer().append("subs('").append(
					expression).append("')").toString());
			writer.newLine();
			writer.flush();

			substitutedExpression = reader.readLine();
			if (substitutedExpression.length() == 0) {
				substitutedExpression = expression;
			}
		} catch (Exception e) {
			// eat exception.
		}

		return substitutedExpression;
	}

	/**
	 * The session writer needs an explicit `newLine`, while a plot file's `PrintWriter` uses
	 * `println`; other writer types are only flushed. I/O errors are printed and not rethrown, so
	 * the plot continues with the next command.
	 */
	private void writePlotCommand(String cmd) {
		Writer w = getPlotWriter();

		try {
			if (w instanceof BufferedWriter) {
				((BufferedWriter) w).write(cmd);
				((BufferedWriter) w).newLine();
			} else if (w instanceof PrintWriter) {
				((PrintWriter) w).println(cmd);
			}
			w.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A writer set here is used by the next `performPlot` only when no export plot file is
	 * configured, and it is closed at the end of that plot.
	 */
	public void setPlotWriter(PrintWriter p_plotWriter) {
		plotWriter = p_plotWriter;
	}

	public BufferedReader getReader() {
		return reader;
	}

	public BufferedWriter getWriter() {
		return writer;
	}

	public MATLABProcess getMatlabProcess() {
		return matlabProcess;
	}

	public void setMatlabProcess(MATLABProcess p_MATLABProcess) {
		this.matlabProcess = p_MATLABProcess;
	}

	/**
	 * The adapter thread is started only if the statechart reports that its behavior started.
	 */
	public boolean startBehavior() {
		boolean done = false;
		done = reactive.startBehavior();
		if (done) {
			start();
		}
		return done;
	}

	/**
	 * Statechart with three states coded in `rootState_active`: 3 for initial, 2 for ready and 1
	 * for terminationstate_8, with 0 meaning none. Transition methods return 0 when they fire and
	 * -3 when the event is not taken.
	 */
	public class Reactive extends RiJStateReactive {
		public Reactive() {
			this(RiJMainThread.instance());
		}

		public Reactive(RiJThread p_thread) {
			super(p_thread);
			initStatechart();
		}

		/**
		 * Compares only the top-level substate; `isCompleted` is always true.
		 */
		public boolean isIn(int state) {
			if (rootState_subState == state)
				return true;
			return false;
		}

		public boolean isCompleted(int state) {
			return true;
		}

		public void rootState_entDef() {
			rootState_enter();
			rootStateEntDef();
		}

		public int rootState_dispatchEvent(short id) {
			int res = -3;
			switch (rootState_active) {
				case 1: {
					res = terminationstate_8_takeEvent(id);
					break;
				}
				case 2: {
					res = ready_takeEvent(id);
					break;
				}
				case 3: {
					res = initial_takeEvent(id);
					break;
				}
			}
			return res;
		}

		protected void initStatechart() {
			rootState_subState = 0;
			rootState_active = 0;
		}

		public void ready_enter() {
			rootState_subState = 2;
			rootState_active = 2;
			//#[ state ready.(Entry) 
			readyEnter();
			//#]
		}

		public void terminationstate_8_entDef() {
			terminationstate_8_enter();
		}

		public int readyTakeevFatalError() {
			int res = -3;
			ready_exit();
			terminationstate_8_entDef();
			res = 0;
			return res;
		}

		/**
		 * Only the null event (id -1) is taken in initial; it fires the completion transition that
		 * initializes MATLAB.
		 */
		public int initial_takeEvent(short id) {
			int res = -3;
			if (event.isTypeOf(-1L)) {
				res = initialTakeNull();
			}
			return res;
		}

		public int rootState_takeEvent(short id) {
			int res = -3;
			return res;
		}

		public void initial_enter() {
			// Registers the null-triggered transition for this state; `initial_exit` pops it
			// again.
			pushNullConfig();
			rootState_subState = 3;
			rootState_active = 3;
			//#[ state initial.(Entry) 
			initialEnter();
			//#]
		}

		/**
		 * Cancel goes back through initial, whose null transition runs `initializeCAS` again
		 * before ready is re-entered.
		 */
		public int readyTakeevCancel() {
			int res = -3;
			ready_exit();
			initial_entDef();
			res = 0;
			return res;
		}

		public void ready_entDef() {
			ready_enter();
		}

		public void terminationstate_8Exit() {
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
		 * Entering the termination state stops the statechart's thread.
		 */
		public void terminationstate_8Enter() {
			System.out.println("CASAdaptor.terminationstate_8Enter()");
			//#[ state terminationstate_8.(Entry) 
			getThread().stop();
			//#]
		}

		/**
		 * Finalizes MATLAB after leaving ready and before entering the termination state.
		 */
		public int readyTakeevTerminate() {
			int res = -3;
			ready_exit();
			//#[ transition readyTakeevTerminate.(Transition) 
			finalizeCAS();
			//#]
			terminationstate_8_entDef();
			res = 0;
			return res;
		}

		/**
		 * Self-transition: leaves ready, runs the evaluation, and re-enters ready, so the exit and
		 * entry messages print around each execution.
		 */
		public int readyTakeevExecute() {
			int res = -3;
			ready_exit();
			//#[ transition readyTakeevExecute.(Transition) 
			execute();
			//#]
			ready_entDef();
			res = 0;
			return res;
		}

		public void terminationstate_8_enter() {
			rootState_subState = 1;
			rootState_active = 1;
			terminationstate_8Enter();
		}

		/**
		 * Exits whichever substate is active, then resets the substate to 0.
		 */
		public void rootState_exit() {
			switch (rootState_subState) {
				case 1: {
					terminationstate_8_exit();
					break;
				}
				case 2: {
					ready_exit();
					break;
				}
				case 3: {
					initial_exit();
					break;
				}
			}
			rootState_subState = 0;
			rootStateExit();
		}

		public void rootStateEntDef() {
			initial_entDef();
		}

		public void initial_exit() {
			popNullConfig();
			initialExit();
		}

		public void readyEnter() {
			//#[ state ready.(Entry) 
			System.out.println("ready - entry");
			//#]
		}

		public void terminationstate_8_exit() {
			terminationstate_8Exit();
		}

		public void readyExit() {
			//#[ state ready.(Exit) 
			System.out.println("ready - exit");
			//#]
		}

		public int terminationstate_8_takeEvent(short id) {
			int res = -3;
			return res;
		}

		public void rootStateExit() {
		}

		/**
		 * Runs `initializeCAS` between leaving initial and entering ready; a failure there queues
		 * `evFatalError` for ready to handle.
		 */
		public int initialTakeNull() {
			int res = -3;
			initial_exit();
			//#[ transition initialTakeNull.(Transition) 
			initializeCAS();
			//#]
			ready_entDef();
			res = 0;
			return res;
		}

		public void initialExit() {
			//#[ state initial.(Exit) 
			System.out.println("initial - exit");
			//#]
		}

		/**
		 * Checks the event types in order; an event matching none of them returns -3 and leaves
		 * the state unchanged.
		 */
		public int ready_takeEvent(short id) {
			int res = -3;
			if (event.isTypeOf(evFatalError.evFatalError_id)) {
				res = readyTakeevFatalError();
			} else if (event.isTypeOf(evCancel.evCancel_id)) {
				res = readyTakeevCancel();
			} else if (event.isTypeOf(evExecute.evExecute_id)) {
				res = readyTakeevExecute();
			} else if (event.isTypeOf(evTerminate.evTerminate_id)) {
				res = readyTakeevTerminate();
			}
			return res;
		}

		public void ready_exit() {
			readyExit();
		}

		public void initial_entDef() {
			initial_enter();
		}

	}
}
