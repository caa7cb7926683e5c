/*
 * The two modes for choosing the human handoff title: agent name or static.
 */
package ai.abe.sdk.android.config

enum class HumanHandoffTitleType {
    AGENT_NAME,
    STATIC
}
