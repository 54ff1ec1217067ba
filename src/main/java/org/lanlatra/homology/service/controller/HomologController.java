package org.lanlatra.homology.service.controller;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 *
 *         The Class HomologController.
 */
@RestController
public class HomologController {

    @Autowired
    private EnsemblRestService service;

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
        File file = gtfUri.startsWith("file:") ? Paths.get(URI.create(gtfUri)).toFile()
                : new File(gtfUri);
        EnsemblRequest request = new EnsemblRequest(null, file, ",");
        if (taxon != null) {
            request.setTargetTaxon(Integer.parseInt(taxon));
        }
        // retrieve() blocks, so the lines are consumed off the event loop.
        return Flux.<Object>fromStream(service.generate(request).getLines())
                .subscribeOn(Schedulers.boundedElastic());
    }

}
