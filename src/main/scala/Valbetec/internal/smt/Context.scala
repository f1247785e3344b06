package Valbetec.internal.smt

import org.sosy_lab.java_smt.SolverContextFactory
import org.sosy_lab.java_smt.SolverContextFactory.Solvers
import org.sosy_lab.java_smt.api.{BooleanFormulaManager, FormulaManager, IntegerFormulaManager, SolverContext}

/**
 * The one JavaSMT context that every SMT and record formula of the library is built in. It runs
 * on SMTInterpol, JavaSMT's bundled pure-Java solver.
 */
private[Valbetec] object Context {
    val context: SolverContext = SolverContextFactory.createSolverContext(Solvers.SMTINTERPOL)
    val fmgr: FormulaManager = context.getFormulaManager
    val bmgr: BooleanFormulaManager = fmgr.getBooleanFormulaManager
    val imgr: IntegerFormulaManager = fmgr.getIntegerFormulaManager
}
