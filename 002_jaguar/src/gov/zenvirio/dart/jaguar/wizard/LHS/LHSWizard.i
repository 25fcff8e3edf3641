# Latin hypercube sensitivity study, the starting deck of the LHS wizard.
# The wizard sets the samples, the uniform_uncertain variables (count, bounds, descriptors) and
# num_response_functions. With one section of each kind, each section uses the only one of the
# next kind, so no ids or pointers are needed.

strategy
  single_method

method
  sampling
    samples = 10
    seed = 12345
    sample_type
      lhs

model
  single

variables
  uniform_uncertain = 2
    lower_bounds = 0.0 0.0
    upper_bounds = 1.0 1.0
    descriptors = 'x1' 'x2'

interface
  # the program that computes the responses of one sample
  analysis_drivers = 'simulation'
  fork

responses
  num_response_functions = 1
  no_gradients
  no_hessians
