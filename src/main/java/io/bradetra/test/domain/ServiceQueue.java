/*
 * Keeps pending ServiceRequest objects in a thread-safe list that acts as a first-in, first-out
 * queue. A caller reads the head with getFirstServiceRequest, then drops it with
 * removeFirstServiceRequest, or moves a given request to the back.
 */
package io.bradetra.test.domain;

import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceQueue {
    private CopyOnWriteArrayList<ServiceRequest> serviceRequests;

    public ServiceQueue() {
        serviceRequests = new CopyOnWriteArrayList<ServiceRequest>();
    }

    public void addServiceRequest(ServiceRequest serviceRequest) {
        serviceRequests.add(serviceRequest);
    }

    /**
     * Returns null when the queue is empty instead of throwing.
     */
    public ServiceRequest getFirstServiceRequest() {
        if(hasPendingRequests()) {
            return serviceRequests.get(0);
        }

        return null;
    }

    public void removeFirstServiceRequest() {
        if(hasPendingRequests()) {
            serviceRequests.remove(0);
        }
    }

    public boolean hasPendingRequests() {
        return serviceRequests.size() > 0;
    }

    /**
     * Does nothing if the request is not queued. Otherwise it is removed and appended, so it
     * becomes the last one read.
     */
    public void putLastServiceRequest(ServiceRequest serviceRequest) {
        if(serviceRequests.contains(serviceRequest)) {
            serviceRequests.remove(serviceRequest);
            serviceRequests.add(serviceRequest);
        }
    }
}
