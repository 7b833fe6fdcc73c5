package dev.j_a.ide.lsp4j.jsonrpc

import com.intellij.openapi.diagnostic.Logger
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.Message

/** Logs each message at debug level, then hands it to [consumer]. */
class LoggingMessageWrapper(private val consumer: MessageConsumer, private val logger: Logger) : MessageConsumer {
    override fun consume(message: Message) {
        // Logged before forwarding, so a message whose consumer throws is still logged.
        logger.debug(message.toString())
        consumer.consume(message)
    }
}
