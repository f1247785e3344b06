/*
 * Tests record automata built with Api.record over a schema with an integer n, a boolean ok and an
 * enumeration colour. Guards combine field tests, parameters and boolean connectives. pair accepts
 * two readings: the first must satisfy "ok implies n > p1", the second must not be green. The
 * tests cover membership, parametric acceptance, materialized runs, the unbounded operations, a
 * codec that makes words of Int, and refusal of operands from a second record toolkit.
 */
package Valbetec

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import Valbetec.model.*

class RecordToolkitTest:
  private val schema = RecordSchema("Reading", RecordField.integer("n"), RecordField.boolean("ok"), RecordField.enumeration("colour", Seq("red", "green", "blue")))
  private val kit = Api.record(schema)
  private val p1 = Variables.parameter(1)
  private def reading(n: Int, ok: Boolean, colour: String) =
    RecordValue(schema, Map("n" -> RecordFieldValue.IntValue(n), "ok" -> RecordFieldValue.BoolValue(ok), "colour" -> RecordFieldValue.EnumValue(colour)))
  private val n = kit.integerField("n")
  private val colour = kit.enumerationField("colour")
  /**
   * When ok is false the guard holds whatever n is.
   */
  private val checked = kit.implies(kit.booleanField("ok").isTrue, n.greaterThan(kit.parameter(p1)))
  /**
   * Red, or neither red nor green, which leaves red or blue.
   */
  private val notGreen = kit.any(colour.is("red"), kit.not(colour.oneOf(Seq("red", "green"))))
  private val pair = kit.automaton(0, Seq(2), Seq(Transition(0, checked, 1), Transition(1, notGreen, 2)))
  private val good = Seq(reading(5, true, "red"), reading(0, false, "blue"))

  @Test def recordAutomataOverFieldsAndParameters(): Unit =
    assertTrue(pair.accepts(good))
    assertFalse(pair.accepts(Seq(reading(5, true, "red"), reading(0, false, "green"))))
    // With p1 = 4 the first reading's n = 5 exceeds it; with p1 = 5 it does not.
    assertTrue(kit.acceptsUnder(pair, good, Assignment(Map(p1 -> 4))))
    assertFalse(kit.acceptsUnder(pair, good, Assignment(Map(p1 -> 5))))
    val run = pair.acceptedRun.get
    val word = pair.materializeAcceptedRun(run).toOption.get
    assertTrue(kit.acceptsUnder(pair, word, run.parameterEnvironment.get))
    // The second symbol of a materialized run must meet notGreen.
    assertNotEquals(Some("green"), word(1).enumeration("colour"))
    // No Int exceeds Int.MaxValue, so the guard has no solution.
    assertTrue(kit.automaton(0, Seq(1), Seq(Transition(0, kit.all(n.greaterThan(Int.MaxValue)), 1))).isEmpty)
    // The guard for good(0) fixes its colour to red, which contradicts colour.isNot("red").
    assertTrue(kit.automaton(0, Seq(1), Seq(Transition(0, kit.all(kit.guard(good(0)), colour.isNot("red")), 1))).isEmpty)

  @Test def everyUnboundedOperationOnRecords(): Unit =
    assertTrue(kit.determinize(pair).isDeterministic)
    assertTrue(kit.isSubsetOf(kit.intersect(pair, pair), pair))
    assertTrue(kit.isEquivalent(pair, kit.union(pair, pair)))
    assertTrue(kit.directUnion(pair, pair).accepts(good))
    assertTrue(kit.directIntersect(pair, pair).accepts(good))
    assertTrue(kit.concat(pair, pair).accepts(good ++ good))
    assertTrue(kit.directConcat(pair, pair).accepts(good ++ good))
    assertTrue(kit.star(pair).accepts(Seq()))
    assertTrue(kit.reverse(pair).accepts(good.reverse))
    assertTrue(kit.pointwiseComplement(pair).accepts(Seq()))
    assertTrue(kit.split(pair, 1)._1.accepts(good.take(1)))
    // All 3 states lie on the accepting path, so neither prune nor reduce removes one.
    assertEquals(3, kit.prune(pair).states.size)
    assertEquals(3, kit.reduce(pair).states.size)
    // purple is not among the enumeration's values.
    assertThrows(classOf[IllegalArgumentException], () => colour.is("purple"))

  @Test def codecsGiveWordsOfTheCallersType(): Unit =
    val single = RecordSchema("Single", RecordField.integer("x"))
    // The codec turns each Int into a one-field record and reads x back, so words are Seq[Int]
    // both in accepts and in materialized runs.
    val ints = Api.record(single, RecordCodec[Int](x => RecordValue(single, Map("x" -> RecordFieldValue.IntValue(x))), _.int("x").get))
    val negative = ints.automaton(0, Seq(1), Seq(Transition(0, ints.integerField("x").lessOrEqual(-3), 1)))
    assertEquals(Seq(true, false), Seq(-4, 0).map(x => negative.accepts(Seq(x))))
    val word = negative.materializeAcceptedRun(negative.acceptedRun.get).toOption.get
    assertTrue(word.head <= -3)

  @Test def operandsOfAnotherRecordToolkitAreRejected(): Unit =
    // Built by a second Api.record call with the same schema, yet the test expects it to be
    // refused.
    val other = Api.record(schema).automaton(0, Seq(0), Seq())
    assertThrows(classOf[IllegalArgumentException], () => kit.intersect(pair, other))
