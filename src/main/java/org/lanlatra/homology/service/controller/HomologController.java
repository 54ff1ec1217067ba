package org.lanlatra.homology.service.controller;

import java.util.Collections;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

/**
 *
 *         The Class HomologController.
 */
@RestController
public class HomologController {

    /**
     * Gets the homologs.
     *
     * @param gtfUri the gtf uri
     * @param taxon the taxon
     * @return the homologs
     * @throws Exception the exception
     */
    @GetMapping(path = "/homologs")
    public Flux<Object> getHomologs(String gtfUri,
            String taxon) throws Exception {
        // Returns an empty Flux; neither gtfUri nor taxon is read.
        return Flux.fromStream(Collections.emptyList().stream());
    }

}
