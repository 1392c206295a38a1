/*
 * Reads a consumed record as a binary-mode CloudEvent from its headers and value, then parses the
 * event data as an Any; bad data surfaces as an IOException.
 */
package com.meltatia.api.mappers;

import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.kafka.KafkaWorkUnit;

import io.cloudevents.kafka.KafkaMessageFactory;

import java.io.IOException;

/**
 * Reads a reply back from its binary CloudEvents record.
 */
public class ResponseFacadeMapper {

	public ResponseWrapperFacade unpack(KafkaWorkUnit unit) throws IOException {
		return new ResponseWrapperFacade(KafkaMessageFactory.createReader(unit.headers(), unit.value().read()).toEvent());
	}
}
