package Valbetec.model

/**
 * Represents the result of an exact evaluation with explicit support status
 */
enum ExactResult[+A]:
  /** The property is supported and here is the exact result */
  case Exact(value: A)

  /** The property cannot be computed exactly */
  case Unsupported(reason: String)

  /** Transform the value if it exists */
  def map[B](f: A => B): ExactResult[B] = this match
    // Exceptions thrown by f propagate rather than becoming Unsupported.
    case Exact(value) => Exact(f(value))
    // f is never called here; the failure reason carries over unchanged.
    case Unsupported(reason) => Unsupported(reason)
