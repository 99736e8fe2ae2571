/*
 * Starts the Spring Boot application, whose component scan from this package picks up the
 * configuration and controller.
 */
package com.selmedor.convertcategory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ConvertCategoryApplication {
    public static void main(String[] args) {
        SpringApplication.run(ConvertCategoryApplication.class, args);
    }
}
