/*
 * Two path solvers backed by JavaSMT, one for integer formulas and one for Boolean formulas, each
 * owning a prover that generates models. Each solver keeps a trail of asserted formulas beside the
 * prover and a stack of trail sizes. Push records the current size and pop truncates the trail
 * back to it, in step with the prover's own frames. The model method reads the trail to find
 * parameter and per-step local variables and evaluates them in the prover's model. It returns the
 * locals, ordered by step, as the run's symbols, together with the parameter assignment.
 */
package Valbetec.internal.solvers

import java.lang.Boolean as JBoolean

import scala.collection.mutable.{ArrayBuffer, Stack}
import scala.util.Using

import org.sosy_lab.java_smt.api.{BooleanFormula, Model, SolverContext}

import Valbetec.internal.smt.Context.{bmgr, context, imgr}
import Valbetec.internal.smt.{Encoding, IntDomain}
import Valbetec.spi.{RunModel, Solver}
import Valbetec.model.Assignment

/**
 * Internal solver for integer-domain formulas built on a JavaSMT prover.
 *
 * Incremental responsibilities stay in Scala:
 *   - keep a compact asserted-constraint trail at the JavaSMT boundary
 *   - expose push/pop/close in terms of the JavaSMT prover stack
 *   - live as a private leaf boundary rather than a public API
 */
private[Valbetec] final class IntSmtPathSolver
extends Solver[BooleanFormula, Int, Assignment[Int]]:
  private val prover =
    context.newProverEnvironment(SolverContext.ProverOptions.GENERATE_MODELS)
  /**
   * The stack starts out holding 0, the trail size of an empty base level.
   */
  private val levelMarkers = Stack[Int](0)
  private val asserted = ArrayBuffer.empty[BooleanFormula]

  override def push(): Unit =
    prover.push()
    levelMarkers.push(asserted.size)

  override def pop(): Unit =
    prover.pop()

    val keepSize = levelMarkers.pop()
    // Dropping the formulas added since the matching push stops model from reading variables of
    // popped constraints.
    asserted.dropRightInPlace(asserted.size - keepSize)

  override def checkSat(): Boolean =
    !prover.isUnsat

  override def assert(constraint: BooleanFormula): Unit =
    // The prover receives the domain-constrained formula while the trail keeps the original, so
    // variable collection in model sees only the caller's formula.
    prover.addConstraint(IntDomain.constrain(constraint))
    asserted += constraint

  override def model: Option[RunModel[Int, Assignment[Int]]] =
    // Using.resource closes the model once all values are read.
    Using.resource(prover.getModel) { (model: Model) =>
      val parameterValues =
        asserted.iterator
          .flatMap(Encoding.parametersOf)
          .toSet
          .iterator
          .map(variable => variable -> IntDomain.checkedModelInt(Encoding.parameter(variable), model))
          .toMap

      // step -> local variable name, ordered by step below
      val occurrences =
        // Building a map keeps one local name per step, the last one seen, if several names decode
        // to the same step.
        asserted.iterator
          .flatMap(Encoding.localsOf)
          .flatMap(name => Encoding.localStep(name).map(_ -> name))
          .toMap

      // Symbols follow ascending step order: locals at steps 2 and 0 yield the step 0 value first.
      val symbols = occurrences.toVector.sortBy(_._1).map((_, name) =>
        IntDomain.checkedModelInt(imgr.makeVariable(name), model)
      )

      Some(RunModel(symbols = symbols, environment = Assignment(parameterValues)))
    }

  override def close(): Unit =
    prover.close()

/**
 * Internal solver for Boolean-domain formulas.
 */
private[Valbetec] final class BooleanSmtPathSolver
extends Solver[BooleanFormula, Boolean, Assignment[Boolean]]:
  private val prover =
    context.newProverEnvironment(SolverContext.ProverOptions.GENERATE_MODELS)
  private val levelMarkers = Stack[Int](0)
  private val asserted = ArrayBuffer.empty[BooleanFormula]

  private def modelBoolean(term: BooleanFormula, model: Model): Boolean =
    // A null evaluation reads as false rather than failing.
    Option(model.evaluate(term)).contains(JBoolean.TRUE)

  override def push(): Unit =
    prover.push()
    levelMarkers.push(asserted.size)

  override def pop(): Unit =
    prover.pop()

    val keepSize = levelMarkers.pop()
    asserted.dropRightInPlace(asserted.size - keepSize)

  override def checkSat(): Boolean =
    !prover.isUnsat

  override def assert(constraint: BooleanFormula): Unit =
    prover.addConstraint(constraint)
    asserted += constraint

  override def model: Option[RunModel[Boolean, Assignment[Boolean]]] =
    Using.resource(prover.getModel) { model =>
      val parameterValues =
        asserted.iterator
          .flatMap(Encoding.booleanParametersOf)
          .toSet
          .iterator
          .map(variable => variable -> modelBoolean(Encoding.booleanParameter(variable), model))
          .toMap

      // step -> local variable name, ordered by step below
      val occurrences =
        asserted.iterator
          .flatMap(Encoding.booleanLocalsOf)
          .flatMap(name => Encoding.booleanLocalStep(name).map(_ -> name))
          .toMap

      // Sorting by step gives the same ordering as the integer solver, so symbols line up with
      // consuming steps.
      val symbols = occurrences.toVector.sortBy(_._1).map { (_, name) =>
        modelBoolean(bmgr.makeVariable(name), model)
      }

      Some(RunModel(symbols = symbols, environment = Assignment(parameterValues)))
    }

  override def close(): Unit =
    prover.close()
