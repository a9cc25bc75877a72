/*
 * Use case that holds the Repository given at construction and declares no operations of its own.
 */
package usecases;

import app.usecase.UseCase;

import data.Repository;

public final class ReportUseCase implements UseCase {

    private final Repository repository;

    public ReportUseCase(Repository repository) {
        this.repository = repository;
    }
}
