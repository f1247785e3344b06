/*
 * Models integer output formulas as a tree of the current value, constants, named parameters and
 * sums. Every rewrite (renaming, partial instantiation, substituting `Current`) rebuilds `Add`
 * nodes and re-runs `simplify`, so trees built through these methods or the companion `add` stay
 * reduced. `evaluate` computes the final number and needs a value for every parameter.
 */
package Valbetec
package model

import Valbetec.spi.NamedVariable

/**
  * Represents an expression for calculating integer output values.
  */
enum IntOutputExpr {
  case Current
  case Const(value: Int)
  case Param(variable: NamedVariable)
  case Add(lhs: IntOutputExpr, rhs: IntOutputExpr)

  /**
   * Simplifies bottom-up: both children first, then drops a `Const(0)` operand, or folds two
   * constants when `CheckedInt.add` yields a sum.
   */
  def simplify: IntOutputExpr = this match {
    case Add(lhs, rhs) =>
      val left = lhs.simplify
      val right = rhs.simplify
      (left, right) match {
        case (Const(0), expr) => expr
        case (expr, Const(0)) => expr
        // Fold constants unless the sum overflows
        case (Const(a), Const(b)) => CheckedInt.add(a, b).map(Const(_)).getOrElse(Add(left, right))
        // Sums are not reassociated, so `Add(Const(1), Add(Current, Const(2)))` keeps both
        // constants.
        case (lhs, rhs) => Add(lhs, rhs)
      }
    case _ => this
  }

  def renameParams(renamer: NamedVariable => NamedVariable): IntOutputExpr = this match {
    case Current => Current
    case Const(value) => Const(value)
    case Param(variable) => Param(renamer(variable))
    case Add(lhs, rhs) => Add(lhs.renameParams(renamer), rhs.renameParams(renamer)).simplify
  }

  def instantiate(params: Assignment[Int]): IntOutputExpr = this match {
    case Current => Current
    case Const(value) => Const(value)
    // Unbound parameters stay symbolic. With x=2, `Add(Param(x), Const(3))` becomes `Add(Const(2),
    // Const(3))`, which simplifies to `Const(5)`.
    case Param(variable) => params.values.get(variable).map(Const(_)).getOrElse(Param(variable))
    case Add(lhs, rhs) => Add(lhs.instantiate(params), rhs.instantiate(params)).simplify
  }

  /** Replaces occurrences of `Current` with the given expression */
  def substituteCurrent(replacement: IntOutputExpr): IntOutputExpr = this match {
    case Current => replacement
    case Const(value) => Const(value)
    case Param(variable) => Param(variable)
    case Add(lhs, rhs) => Add(lhs.substituteCurrent(replacement), rhs.substituteCurrent(replacement)).simplify
  }

  def params: Set[NamedVariable] = this match {
    case Current => Set.empty
    case Const(_) => Set.empty
    case Param(variable) => Set(variable)
    // Set union keeps a parameter used on both sides only once.
    case Add(lhs, rhs) => lhs.params.union(rhs.params)
  }

  /**
    * Evaluates this expression.
    *
    * @param input The value of `Current`
    * @param assignment Values of all `Param`s
    */
  def evaluate(input: Int, assignment: Assignment[Int]): Int = this match {
    case Current => input
    case Const(value) => value
    case Param(variable) =>
      // `evaluate` has no symbolic result, so a missing parameter throws instead.
      assignment.values.get(variable)
        .getOrElse(throw new IllegalArgumentException(s"No value assigned to output parameter ${variable}"))
    case Add(lhs, rhs) =>
      val left = lhs.evaluate(input, assignment)
      val right = rhs.evaluate(input, assignment)
      // Uses checked addition, with this expression in the message, instead of wrapping on
      // overflow.
      CheckedInt.addOrThrow(left, right, s"evaluating output expression ${this}")
  }
}

object IntOutputExpr {
  def current: IntOutputExpr = Current
  def const(value: Int): IntOutputExpr = Const(value)
  def param(variable: NamedVariable): IntOutputExpr = Param(variable)
  /**
   * Simplifies at construction, so `add(0, e)` returns `e` itself.
   */
  def add(lhs: IntOutputExpr, rhs: IntOutputExpr): IntOutputExpr = Add(lhs, rhs).simplify
  def add(offset: Int, expr: IntOutputExpr): IntOutputExpr = add(Const(offset), expr)
}
