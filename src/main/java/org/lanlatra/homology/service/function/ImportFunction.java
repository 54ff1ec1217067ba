/*
 * Spring component that exposes the import as a Consumer bean named csv-import, built from the
 * injected repository and parser.
 */
package org.lanlatra.homology.service.function;

import java.util.function.Consumer;

import org.lanlatra.homology.service.db.HomologyRepository;
import org.lanlatra.homology.service.io.HomologyParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class ImportFunction {


  @Autowired
  private HomologyRepository repo;

  @Autowired
  private HomologyParser parser;

  @Bean(name = "csv-import")
  public Consumer<GCSEvent> consumer() {
    return new ImportConsumer(repo, parser);
  }

}
