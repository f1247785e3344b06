package Valbetec.internal.solvers

import scala.collection.mutable.{ArrayBuffer, Stack}
import scala.util.Using

import org.sosy_lab.java_smt.api.{Model, SolverContext}

import Valbetec.internal.smt.Context.context
import Valbetec.internal.smt.Encoding
import Valbetec.spi.{RunModel, Solver}
import Valbetec.model.{Assignment, RecordGuard, RecordGuardScope}

/**
 * Fresh-prover record solver for the record backend.
 *
 * Each asserted guard is first passed to `validate`; the solver itself keeps
 * only backend concerns:
 * - assert record formulas incrementally
 * - model extraction
 *
 * Push/pop is implemented directly with prover frames plus a constraint trail:
 * - push a new prover frame
 * - remember the current number of asserted constraints
 * - pop the prover frame
 * - truncate the trail back to the saved size
 */
private[Valbetec] final class RecordPathSolver[Character](
  validate: RecordGuard[Character] => Unit,
  decode: (Model, Int) => Option[Character]
) extends Solver[RecordGuard[Character], Character, Assignment[Int]]:
  private val prover = context.newProverEnvironment(SolverContext.ProverOptions.GENERATE_MODELS)
  private val asserted = ArrayBuffer.empty[RecordGuard[Character]]
  private val levelMarkers = Stack.empty[Int]
  /**
   * Only checkSat sets this, and push, pop and assert clear it, so model is served only right
   * after a SAT check with no change since.
   */
  private var lastResultWasSat = false

  override def push(): Unit =
    prover.push()
    levelMarkers.push(asserted.size)
    lastResultWasSat = false

  override def pop(): Unit =
    require(levelMarkers.nonEmpty, "No saved record-solver state to pop")
    prover.pop()
    val keepSize = levelMarkers.pop()
    asserted.dropRightInPlace(asserted.size - keepSize)
    lastResultWasSat = false

  override def checkSat(): Boolean =
    lastResultWasSat = !prover.isUnsat
    lastResultWasSat

  override def assert(constraint: RecordGuard[Character]): Unit =
    // Runs before anything is stored, so a guard that validate rejects by throwing reaches neither
    // the prover nor the trail.
    validate(constraint)
    prover.addConstraint(constraint.formula)
    asserted += constraint
    lastResultWasSat = false

  override def model: Option[RunModel[Character, Assignment[Int]]] =
    require(lastResultWasSat, "Model requested without a SAT result")
    Using.resource(prover.getModel()) { model =>
      val parameterValues =
        asserted.iterator.flatMap(guard => Encoding.parametersOf(guard.formula)).toSet.iterator.map { variable =>
          // A parameter that the model leaves unevaluated reads as 0.
          val value = Option(model.evaluate(Encoding.parameter(variable))).map(_.intValue).getOrElse(0)
          variable -> value
        }.toMap

      // Each Local step counts once, in ascending order, so symbols follow step order; other
      // scopes add no symbol.
      val orderedFresh =
        asserted.iterator.flatMap(guard =>
          guard.scope match
            case RecordGuardScope.Local(step) => Some(step)
            case _ => None
        ).toSet.toVector.sorted

      val symbols = orderedFresh.map { step =>
        // A step that cannot be decoded throws rather than leaving a gap in the symbol sequence.
        decode(model, step).getOrElse(
          throw IllegalStateException(s"SAT record model could not decode consuming step $step")
        )
      }

      Some(RunModel(symbols = symbols, environment = Assignment(parameterValues)))
    }

  override def close(): Unit =
    prover.close()
