package Valbetec.spi

/** Provide one backtrackable satisfiability context for path analysis. */
trait Solver[Label, Character, ParamValue] extends AutoCloseable:
  /**
   * This is a no-op by default, so any solver can be closed uniformly; implementations that hold
   * resources override it.
   */
  override def close(): Unit =
    ()

  /** Open a new assertion scope. */
  def push(): Unit
  /** Restore the previous assertion scope. */
  def pop(): Unit
  /** Check whether the currently asserted constraints are satisfiable. */
  def checkSat(): Boolean
  /** Assert one more label in the current scope. */
  def assert(constraint: Label): Unit

  /** Return a model for one accepted path when available. */
  def model: Option[RunModel[Character, ParamValue]]
