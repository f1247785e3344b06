/*
 * Tests the array-based facade in PythonBridge over interval, UTF-16 and linear-guard toolkits. An
 * automaton is given as the initial state, the accepting states, and parallel arrays of edge
 * sources, guards and targets. A parameter assignment is given as parallel arrays of ids and
 * values. Results come back as booleans, arrays, rendered strings, or null when no word exists.
 * Arrays of mismatched length and unparsable guard text are expected to throw
 * IllegalArgumentException.
 */
package Valbetec

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PythonBridgeTest:
  @Test def intervalFacade(): Unit =
    val bridge = PythonBridge.interval()
    // One edge 0 → 1 with guard [p1 - 2, p1 + 3]. Under p1 = 5 that is [3, 8], which holds 7;
    // under p1 = 20 it is [18, 23], which does not.
    val window = bridge.automaton(0, Array(1), Array(0), Array(bridge.guard(bridge.parameter(1, -2), bridge.parameter(1, 3))), Array(1))
    assertTrue(bridge.accepts(window, Array(7)))
    assertTrue(bridge.acceptsUnder(window, Array(7), Array(1), Array(5)))
    assertFalse(bridge.acceptsUnder(window, Array(7), Array(1), Array(20)))
    val run = bridge.acceptedRun(window)
    // run.parameters maps each parameter id to its value.
    assertTrue(bridge.acceptsUnder(window, run.word, Array(1), Array(run.parameters.get(1).intValue)))
    assertEquals("[p1-2, p1+3]", bridge.edges(window).head.guard)
    val small = bridge.automaton(0, Array(1), Array(0), Array(bridge.guard(bridge.constant(0), bridge.constant(3))), Array(1))
    // Each edge takes an array of outputs: x + 1, then p1. So [4] under p1 = 9 gives [5, 9].
    val succ = bridge.transducer(0, Array(1), Array(0), Array(bridge.guard(bridge.constant(0), bridge.constant(10))),
      Array(Array(bridge.outputAdd(bridge.outputCurrent(), bridge.outputConstant(1)), bridge.outputParameter(1))), Array(1))
    assertArrayEquals(Array(5, 9), bridge.outputOn(succ, Array(4), Array(1), Array(9)))
    assertEquals(Seq("x+1", "p1"), bridge.transducerEdges(succ).head.outputs.toSeq)
    assertTrue(bridge.accepts(bridge.domain(succ), Array(4)))
    val plusOne = bridge.transducer(0, Array(1), Array(0), Array(bridge.guard(bridge.constant(0), bridge.constant(10))),
      Array(Array(bridge.outputAdd(bridge.outputCurrent(), bridge.outputConstant(1)))), Array(1))
    // The image of [0, 3] under x + 1 renders as [1, 4].
    assertEquals("[1, 4]", bridge.edges(bridge.image(plusOne, small)).head.guard)
    // Empty id and value arrays mean no parameters; adding 1 twice turns 2 into 4.
    assertArrayEquals(Array(4), bridge.outputOn(bridge.compose(plusOne, plusOne), Array(2), Array(), Array()))
    assertTrue(bridge.isSubsetOf(small, bridge.union(small, window)))

  @Test def utf16Facade(): Unit =
    val bridge = PythonBridge.utf16()
    // UTF-16 edges take parallel arrays of lower and upper code units, here 97 to 99.
    val ac = bridge.automaton(0, Array(1), Array(0), Array(97), Array(99), Array(1))
    assertTrue(bridge.accepts(ac, "b"))
    assertFalse(bridge.acceptsUnits(ac, Array(100)))
    assertArrayEquals(Array(97), bridge.acceptedWord(ac))
    assertTrue(bridge.isEquivalent(ac, bridge.range(97, 99)))
    // An upper bound of -1 means no upper bound, so "aaaaa" meets the minimum of two.
    assertTrue(bridge.accepts(bridge.repeat(bridge.word("a"), 2, -1), "aaaaa"))
    // With no accepted word, acceptedWord gives null.
    assertNull(bridge.acceptedWord(bridge.empty()))

  @Test def linearFacade(): Unit =
    val bridge = PythonBridge.linear()
    // Guards are s-expressions over x and p1. x = p1 + 2 with x = 3 holds only for p1 = 1.
    val shifted = bridge.automaton(0, Array(1), Array(0), Array("(or (= x (+ p1 2)) false)"), Array(1))
    assertTrue(bridge.accepts(shifted, Array(3)))
    assertTrue(bridge.acceptsUnder(shifted, Array(3), Array(1), Array(1)))
    assertFalse(bridge.acceptsUnder(shifted, Array(3), Array(1), Array(2)))
    val run = bridge.acceptedRun(bridge.automaton(0, Array(1), Array(0), Array("(and (< x p1) (> x 3))"), Array(1)))
    assertTrue(run.word(0) > 3 && run.word(0) < run.parameters.get(1))
    assertArrayEquals(Array(1), bridge.parameters(shifted))
    // Neither guard has a solution; the second needs x beyond the Int range.
    for text <- Seq("(and (not true))", "(> x 2147483647)") do
      assertTrue(bridge.isEmpty(bridge.automaton(0, Array(1), Array(0), Array(text), Array(1))))

  @Test def malformedCallsRaiseIllegalArgument(): Unit =
    val interval = PythonBridge.interval()
    val guard = interval.guard(interval.constant(0), interval.constant(1))
    // Two sources but one guard and one target.
    assertThrows(classOf[IllegalArgumentException], () => interval.automaton(0, Array(1), Array(0, 1), Array(guard), Array(1)))
    val empty = interval.automaton(0, Array(0), Array(), Array(), Array())
    // Two parameter ids but one value.
    assertThrows(classOf[IllegalArgumentException], () => interval.acceptsUnder(empty, Array(), Array(1, 2), Array(1)))
    val linear = PythonBridge.linear()
    // Each text is unbalanced, has a trailing term or uses an unknown operator, and the error must
    // quote it.
    for text <- Seq("(and (< x 3)", "(and true", "(or", "(= x", "true false", "(foo x 1)") do
      val error = assertThrows(classOf[IllegalArgumentException], () => linear.guard(text))
      assertTrue(error.getMessage.contains(text), error.getMessage)
