/*
 * Exposes a function bean, ode-query, that takes a gene id, runs the repository's odeSearch and
 * returns the matching rows as JSON text. One static ObjectMapper serves every call, configured
 * once to write dates as yyyy-MM-dd. Serialization errors are not thrown; they come back as a JSON
 * object with an ERROR field.
 */
package org.lanlatra.homology.service.function;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

import org.lanlatra.homology.service.dao.HomologyRow;
import org.lanlatra.homology.service.db.HomologyRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class ODEQueryFunction {

  private static final Logger logger = Logger.getLogger(ODEQueryFunction.class.getName());

  @Autowired
  private HomologyRepository repo;

  private static final ObjectMapper mapper = new ObjectMapper();

  static {
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    mapper.setDateFormat(df);
  }

  @Bean(name = "ode-query")
  public Function<Long, String> odeGeneQuery() {
    return (odeGeneId) -> {
      // perform query and return results.
      logger.info("Called ode lookup " + odeGeneId);
      try {
        ObjectWriter writer = mapper.writer();

        // PRETTY_PRINT is read on every call. Only the exact value true enables indented output,
        // so TRUE or yes keep the compact form.
        if ("true".equals(System.getenv().getOrDefault("PRETTY_PRINT", "false"))) {
          writer = mapper.writerWithDefaultPrettyPrinter();
        }
        // An id with no matching rows serialises to an empty JSON array.
        return writer.writeValueAsString(repo.odeSearch(odeGeneId));
      } catch (JsonProcessingException e) {
        e.printStackTrace();
        // Builds a one-field object holding the exception message and returns its text form in
        // place of the rows.
        return mapper.createObjectNode().put("ERROR", e.getMessage()).toString();
      }
    };
  }

  private List<HomologyRow> createTestList() {
    HomologyRow one = new HomologyRow(1L, 2L, "Fred", 31L, 1L, new Date(10000L));
    HomologyRow two = new HomologyRow(1L, 2L, "Bill", 31L, 1L, new Date(10000L));
    return Arrays.asList(one, two);
  }

}
