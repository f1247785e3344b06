package Valbetec

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import Valbetec.model.{Assignment, Char16, Utf16IntervalAutomaton}

class Utf16ToolkitTest:
  private val kit = Api.utf16()
  private def words(automaton: Utf16IntervalAutomaton, candidates: String*) = candidates.map(automaton.accepts)

  @Test def automataOverCodeUnits(): Unit =
    val ac = kit.automaton(0, Seq(1), Seq(Transition(0, kit.labels.range('a', 'c'), 1)))
    assertEquals(Seq(true, false, false), words(ac, "b", "d", "bb"))
    assertEquals(Seq(false, true, false), Seq(kit.empty, kit.epsilon, kit.word("ab")).map(_.accepts("")))
    assertEquals(Seq(true, false), words(kit.word("ab"), "ab", "a"))
    assertTrue(kit.wordFromInts(Seq(0xd83d, 0xde00)).accepts("\ud83d\ude00"))
    assertTrue(kit.wordFromInts(Seq(97, 0x10000)).isEmpty)
    assertEquals(Seq(true, false), Seq(Seq(97), Seq(0x10000)).map(kit.word("a").acceptsInts))
    assertEquals(Seq(true, false), words(kit.characterRange('a', 'z'), "m", "A"))
    assertTrue(kit.characterRange(5, 2).isEmpty)
    assertEquals(Seq(false, true, false), words(kit.anyCharacter, "", "x", "xy"))
    assertEquals(Seq(true, true), words(kit.anyString, "", "xyz"))
    val hi = kit.word("hi")
    val run = hi.acceptedRun.get
    assertEquals(Right(Seq(104, 105)), hi.materializeAcceptedRun(run).map(_.map(_.value)))

  @Test def regularOperations(): Unit =
    val (a, b) = (kit.word("a"), kit.word("b"))
    assertEquals(Seq(true, true, false), words(kit.union(a, b), "a", "b", "ab"))
    assertEquals(Seq(true, false), words(kit.concat(a, b), "ab", "ba"))
    assertEquals(Seq(true, true, false), words(kit.star(kit.word("ab")), "", "abab", "aba"))
    assertEquals(Seq(false, true, true), words(kit.plus(a), "", "a", "aa"))
    assertEquals(Seq(true, true, false), words(kit.optional(a), "", "a", "aa"))
    assertEquals(Seq(false, true), words(kit.reverse(kit.word("ab")), "ab", "ba"))
    assertEquals(Seq(true, false), words(kit.intersect(kit.anyString, kit.word("ab")), "ab", "a"))
    assertEquals(Seq(true, false), words(kit.difference(kit.anyCharacter, a), "b", "a"))
    assertEquals(Seq(true, false, true), words(kit.complement(kit.word("ab")), "", "ab", "abc"))
    assertTrue(kit.determinize(kit.union(kit.word("ab"), kit.word("ac"))).isDeterministic)
    val minimal = kit.minimize(kit.union(kit.word("ab"), kit.word("ab")))
    assertEquals(3, minimal.states.size)
    assertEquals(Seq(true, false), words(minimal, "ab", "a"))
    assertEquals(Seq(true, false), words(kit.reduce(kit.union(kit.word("ab"), kit.empty)), "ab", ""))
    assertEquals(1, kit.prune(kit.concat(a, kit.empty)).states.size)
    assertTrue(kit.removeEpsilon(kit.concat(a, b)).epsilonTransitions.isEmpty)

  @Test def repeatHonoursItsBounds(): Unit =
    val a = kit.word("a")
    assertEquals(Seq(false, true, true, false), words(kit.repeat(a, 2, Some(3)), "a", "aa", "aaa", "aaaa"))
    assertEquals(Seq(false, true, true), words(kit.repeat(a, 2, None), "a", "aa", "aaaaa"))
    assertEquals(Seq(true, false), words(kit.repeat(a, 0, Some(0)), "", "a"))
    assertEquals(Seq(true, true, true, false), words(kit.repeat(kit.optional(a), 1, Some(2)), "", "a", "aa", "aaa"))
    assertEquals(Seq(false, true, true, false), words(kit.repeat(kit.word("ab"), 1, Some(2)), "", "ab", "abab", "ababab"))
    assertThrows(classOf[IllegalArgumentException], () => kit.repeat(a, -1, None))
    assertThrows(classOf[IllegalArgumentException], () => kit.repeat(a, 3, Some(2)))

  @Test def labelAlgebra(): Unit =
    val labels = kit.labels
    assertEquals(Some(labels.range(5, 10)), labels.meet(labels.range(0, 10), labels.range(5, 20)))
    assertEquals(Seq(labels.range(0, 4), labels.range(11, 0xffff)), labels.complement(labels.range(5, 10)))
    assertEquals(Seq(labels.range(0, 4), labels.range(5, 10), labels.range(11, 20), labels.range(21, 0xffff)),
      labels.minterms(Seq(labels.range(0, 10), labels.range(5, 20))))
    assertEquals(Seq(labels.range(0, 2), labels.range(5, 10)), labels.subtract(labels.range(0, 10), labels.range(3, 4)))
    assertEquals(Seq(labels.range(0, 4), labels.singleton(5), labels.range(6, 10)), labels.split(labels.range(0, 10), 5))
    assertEquals(List(3, 4, 5), labels.enumerateInts(labels.range(3, 5)).toList)
    assertTrue(labels.contains(labels.range(0, 10), 10) && !labels.contains(labels.range(0, 10), 11))
    assertTrue(labels.containsLabel(labels.range(0, 10), labels.range(2, 3)))
    assertTrue(labels.isEmpty(labels.bottom))
    assertEquals(labels.range(0, 3), labels.normalize(labels.range(-5, 3)))
    assertEquals(labels.singleton(0xffff), labels.shiftClamped(labels.range(0xfff0, 0xffff), 0x20))
    assertEquals(Some(labels.range(3, 8)), labels.translateWithinDomain(labels.range(0, 5), 3))
    assertEquals(None, labels.translateWithinDomain(labels.range(0xfff0, 0xffff), 0x20))

  @Test def readyMadeLanguages(): Unit =
    val languages = kit.languages
    assertEquals(Seq(true, true, true, false, false), words(languages.prefixesOf("abc"), "", "ab", "abc", "abcd", "b"))
    assertEquals(Seq(true, true, true, false, false), words(languages.suffixesOf("abc"), "", "bc", "abc", "b", "ab"))
    assertEquals(Seq(true, true, true, false), words(languages.substringsOf("abc"), "", "b", "bc", "ac"))
    assertEquals(Seq(false, true, false), words(languages.exactLength(2), "a", "ab", "abc"))

  @Test def lengthAndLexicographicLanguagesFollowTheirDocs(): Unit =
    val languages = kit.languages
    assertEquals(Seq(false, false, true, true), words(languages.boundedLength(2, None), "", "a", "ab", "abcd"))
    assertEquals(Seq(false, true, true, false), words(languages.boundedLength(1, Some(3)), "", "a", "abc", "abcd"))
    assertThrows(classOf[IllegalArgumentException], () => languages.boundedLength(3, Some(2)))
    assertEquals(Seq(true, true, true, false, false), words(languages.lexicographicallyAtMost("b"), "", "b", "azz", "c", "ba"))
    assertEquals(Seq(true, true, true, false, false), words(languages.lexicographicallyAtLeast("b"), "b", "bz", "czz", "", "az"))
    assertEquals(Seq(true, true, false), words(languages.lexicographicallyAtMost("\u0000"), "", "\u0000", "\u0000a"))
    assertEquals(Seq(true, true, false), words(languages.lexicographicallyAtLeast("\uffff"), "\uffff", "\uffffa", "a"))

  @Test def parametricGuardsOverCodeUnits(): Unit =
    val interval = Api.interval()
    val p1 = Variables.parameter(1)
    val same = interval.automaton(0, Seq(1), Seq(Transition(0, ParametricUtf16Dsl.equalTo(p1), 1)))
    assertEquals(Seq(true, false, false), Seq(65, -1, 0x10000).map(x => same.accepts(Seq(x))))
    assertTrue(interval.acceptsUnder(same, Seq(65), Assignment(Map(p1 -> 65))))
    assertFalse(interval.acceptsUnder(same, Seq(66), Assignment(Map(p1 -> 65))))
    val shifted = interval.automaton(0, Seq(1), Seq(Transition(0, ParametricUtf16Dsl.equalTo(p1, offset = 1, parameterUpper = 10), 1)))
    assertEquals(Seq(true, false), Seq(11, 12).map(x => shifted.accepts(Seq(x))))
    assertTrue(interval.automaton(0, Seq(1), Seq(Transition(0, ParametricUtf16Dsl.equalTo(p1, offset = -20, parameterUpper = 10), 1))).isEmpty)
    assertEquals(ParametricUtf16Dsl.domain(0, 5), ParametricUtf16Dsl.within(IntervalDsl.range(-5, 5)))
    assertThrows(classOf[IllegalArgumentException], () => ParametricUtf16Dsl.domain(5, 2))
