/*
 * Wraps the message template's send and receive paths to record a profile step in the current
 * thread's trace context, and carries multi-transaction trace ids across the broker in message
 * headers. On send, a step naming the exchange and routing key is added, then ids are written as
 * headers before the wrapped body runs through OriginMethod.call(). On receive, the body runs
 * first, then _recv_tx records the queue and copies any trace headers back into the receiving
 * context. Tracing is skipped when no local context exists or trace_rabbitmq_enabled is false.
 */
package org.springframework.amqp.rabbit.core;

import java.util.Map;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.lang.Nullable;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

@Weaving
public abstract class RabbitTemplate {

    public void send(String exchange, String routingKey, final Message message,
            @Nullable CorrelationData correlationData)
            throws AmqpException {
        try {
            MessageProperties prop = message.getMessageProperties();
            Configure conf = Configure.getInstance();
            TraceContext ctx = TraceContextManager.getLocalContext();
            // The property defaults to true, so tracing is on unless it is set false explicitly.
            if (ctx != null
                    && conf.getBoolean("trace_rabbitmq_enabled", true)) {

                final int start_time = ctx.getElapsedTime();
                // Only the hash is stored on the step; registering the label text under that hash
                // lets it be resolved later.
                final int hash = HashUtil.hash("RabbitMQ.Send");
                DataTextAgent.MESSAGE.add(hash, "RabbitMQ.Send");

                final MessageStep step = new MessageStep();
                step.hash = hash;
                step.start_time = start_time;

                // For exchange "orders" and routing key "new", desc becomes
                // "exchange=orders,routing=new".
                StringBuffer sb = new StringBuffer();
                sb.append("exchange=").append(exchange);
                sb.append(",routing=").append(routingKey);
                step.desc = sb.toString();
                ctx.profile.add(step);
                // propagate multi-transaction trace ids to the consumer via message headers
                if (ConfMTrace.mtrace_enabled) {
                    // The id is generated once per context, so several sends in one transaction
                    // share the same mtid.
                    if (!ctx.mtid_build_checked) {
                        ctx.mtid = KeyGen.next();
                        ctx.mtid_build_checked = true;
                    }
                    prop.setHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                    if (ConfMTrace.stat_mtrace_enabled) {
                        prop.setHeader(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                    }
                    // The caller header is written only when an mtid exists.
                    if (ctx.mtid != 0) {
                        prop.setHeader(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX());

                    }
                }
            }
        } catch (Throwable t) {
            Logger.println("RABBITMQ", 10, t);
        }
        OriginMethod.call();
    }

    /**
     * The body runs before recording, because the headers to read exist only once a message has
     * been returned.
     */
    protected Message doReceiveNoWait(String queueName) {
        Message message = (Message) OriginMethod.call();
        _recv_tx(queueName, message);
        return message;
    }

    public Message receive(String queueName, long timeoutMillis) {
        Message message = (Message) OriginMethod.call();
        _recv_tx(queueName, message);
        return message;
    }

    /**
     * Shared by both receive paths; it records the queue and adopts the sender's trace ids into
     * this thread's context.
     */
    protected void _recv_tx(String queueName, Message message) {
        // When no message was returned, nothing is recorded and the context is left unchanged.
        if (message == null)
            return;
        try {
            Configure conf = Configure.getInstance();
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null
                    || !conf.getBoolean("trace_rabbitmq_enabled", true)) {
                return;
            }
            MessageProperties prop = message.getMessageProperties();
            if (ctx != null) {
                final int start_time = ctx.getElapsedTime();
                final int hash = HashUtil.hash("RabbitMQ.Recv");
                DataTextAgent.MESSAGE.add(hash, "RabbitMQ.Recv");

                final MessageStep step = new MessageStep();
                step.hash = hash;
                step.start_time = start_time;

                StringBuffer sb = new StringBuffer();
                // Each entry ends with a newline, e.g. "queueName=q1\n" followed by one
                // "key=value" line per trace header present.
                sb.append("queueName=").append(queueName).append("\n");
                // Each header that is present is both logged in desc and set on the context,
                // linking this transaction to the sending one; absent headers are skipped
                // individually.
                Map<String, Object> headers = prop.getHeaders();
                if (headers != null) {
                    Object val = null;
                    val = headers.get(ConfMTrace._trace_mtrace_spec_key1);
                    if (val != null) {
                        sb.append(ConfMTrace._trace_mtrace_spec_key1).append("=").append(val).append("\n");
                        ctx.setTransferSPEC_URL1(val.toString());
                    }
                    val = headers.get(ConfMTrace._trace_mtrace_caller_key);
                    if (val != null) {
                        sb.append(ConfMTrace._trace_mtrace_caller_key).append("=").append(val).append("\n");
                        ctx.setTransferMTID_CALLERTX(val.toString());
                    }
                    val = headers.get(ConfMTrace._trace_mtrace_poid_key);
                    if (val != null) {
                        sb.append(ConfMTrace._trace_mtrace_poid_key).append("=").append(val).append("\n");
                        ctx.setCallerPOID(val.toString());
                    }
                }
                if (sb.length() == 0)
                    sb.append("no-trace-info");
                step.desc = sb.toString();
                ctx.profile.add(step);
            }
        } catch (Throwable t) {
            Logger.println("RABBITMQ", 10, t);
        }
    }

}
