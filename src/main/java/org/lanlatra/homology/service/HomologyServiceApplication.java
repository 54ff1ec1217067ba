package org.lanlatra.homology.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the homology service: the csv-import and ode-query functions and the homolog controller.
 */
@SpringBootApplication
public class HomologyServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(HomologyServiceApplication.class, args);
    }

}
