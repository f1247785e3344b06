/*
 * Gives record automata a typed front end: each field, parameter, constant and guard builder
 * forwards to the RecordTheoryApi held by the toolkit, while the GenericUnboundedAutomatonToolkit
 * base receives the same theory. The constructor is package-private, so outside the package a
 * toolkit comes only from the companion's neutral or withCodec factories, each wrapping a fresh
 * RecordTheory.
 */
package Valbetec

import Valbetec.internal.theories.RecordTheory
import Valbetec.model.*
import Valbetec.spi.NamedVariable

/** Record-specific front-end over the shared unbounded automaton pipeline. */
final class RecordAutomatonToolkit[Character] private[Valbetec] (
    private val recordTheory: RecordTheoryApi[Character]
) extends GenericUnboundedAutomatonToolkit[RecordGuard[Character], Character, Assignment[Int]](
      recordTheory
    ):
  /**
   * Read from the theory when the toolkit is built, so it matches the schema that the field
   * lookups use.
   */
  val schema: RecordSchema = recordTheory.schema

  def integerField(name: String): RecordIntegerExpr[Character] =
    recordTheory.integerField(name)

  def booleanField(name: String): RecordBooleanExpr[Character] =
    recordTheory.booleanField(name)

  def enumerationField(name: String): RecordEnumerationField[Character] =
    recordTheory.enumerationField(name)

  def parameter(variable: NamedVariable): RecordIntegerExpr[Character] =
    recordTheory.parameter(variable)

  def integerConstant(value: Int): RecordIntegerExpr[Character] =
    recordTheory.integerConstant(value)

  /**
   * Turns one concrete character into a guard via the theory's asLabel.
   */
  def guard(character: Character): RecordGuard[Character] =
    recordTheory.asLabel(character)

  /**
   * all and any take any number of guards and pass them straight to the theory.
   */
  def all(guards: RecordGuard[Character]*): RecordGuard[Character] =
    recordTheory.all(guards*)

  def any(guards: RecordGuard[Character]*): RecordGuard[Character] =
    recordTheory.any(guards*)

  def not(guard: RecordGuard[Character]): RecordGuard[Character] =
    recordTheory.not(guard)

  def implies(
      premise: RecordGuard[Character],
      conclusion: RecordGuard[Character]
  ): RecordGuard[Character] =
    recordTheory.implies(premise, conclusion)

object RecordAutomatonToolkit:
  /**
   * Uses RecordValue itself as the character type, with the identity codec for the schema.
   */
  private[Valbetec] def neutral(schema: RecordSchema): RecordAutomatonToolkit[RecordValue] =
    new RecordAutomatonToolkit[RecordValue](
      new RecordTheory(schema, RecordCodec.identity(schema))
    )

  /**
   * Lets callers supply their own character type together with a codec for the schema.
   */
  private[Valbetec] def withCodec[Character](
      schema: RecordSchema,
      codec: RecordCodec[Character]
  ): RecordAutomatonToolkit[Character] =
    new RecordAutomatonToolkit[Character](new RecordTheory(schema, codec))
