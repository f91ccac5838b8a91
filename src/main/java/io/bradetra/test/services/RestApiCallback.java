/*
 * Single-method callback through which a REST API call hands back its ServiceResponse.
 */
package io.bradetra.test.services;

import io.bradetra.test.domain.ServiceResponse;

public interface RestApiCallback {
    void onResponse(ServiceResponse serviceResponse);
}
