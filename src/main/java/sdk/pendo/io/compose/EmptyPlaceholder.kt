package sdk.pendo.io.compose

/** Intentionally empty class. */
class EmptyPlaceholder
