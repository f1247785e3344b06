package Valbetec

import org.junit.jupiter.api.Assertions.fail

import Valbetec.model.ExactResult

/** The value of an exact result; an unsupported one fails the test. */
def exact[A](result: ExactResult[A]): A = result match
  case ExactResult.Exact(value) => value
  case other => fail(s"expected an exact result: $other")
