/*
 * Adapts IntOutputExpr to the parameterized output theory by handing each operation to the
 * expression's own methods: renaming and instantiating parameters, building current and constant
 * outputs, composing, and evaluating against an input and an assignment.
 */
package Valbetec.internal.theories

import Valbetec.model.{IntOutputExpr, Assignment}
import Valbetec.spi.{NamedVariable, ParameterizedOutputTheory}

/** Output theory over integers. */
private[Valbetec] object IntegerOutputTheory
    extends ParameterizedOutputTheory[IntOutputExpr, Int, Assignment[Int]]:
  override def outputParams(output: IntOutputExpr): Set[NamedVariable] =
    output.params

  /**
   * Variables absent from the map keep their own name, so a partial map renames only the listed
   * ones.
   */
  override def substituteOutputParam(
      output: IntOutputExpr,
      substituteMap: Map[NamedVariable, NamedVariable]
  ): IntOutputExpr = output.renameParams(variable =>
    substituteMap.getOrElse(variable, variable)
  )

  override def instantiateOutput(
      output: IntOutputExpr,
      assignment: Assignment[Int]
  ): IntOutputExpr =
    output.instantiate(assignment)

  override def currentOutput: IntOutputExpr =
    IntOutputExpr.Current

  override def constantOutput(character: Int): IntOutputExpr =
    IntOutputExpr.Const(character)

  override def composeOutputs(
      outer: IntOutputExpr,
      inner: IntOutputExpr
  ): IntOutputExpr =
    // The inner expression replaces the outer's current-input reference, then the result is
    // simplified.
    outer.substituteCurrent(inner).simplify

  override def evaluateOutput(
      output: IntOutputExpr,
      input: Int,
      assignment: Assignment[Int]
  ): Int =
    output.evaluate(input, assignment)
