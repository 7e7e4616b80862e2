package com.cydato.connect.rabbitmq;

import com.cydato.connect.amqp.AmqpSinkConnector;

/** RabbitMQ sink: the AMQP sink configured under the {@code rabbitmq.} keys. */
public class RabbitMqSinkConnector extends AmqpSinkConnector {

    public RabbitMqSinkConnector() {
        super("rabbitmq.");
    }
}
